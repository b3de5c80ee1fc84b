/* Stand-in for the AMap search SDK: a place name to look up, within a city. */
package com.amap.api.services.geocoder;

public class GeocodeQuery {
	private final String mLocationName;
	private final String mCity;

	/**
	 * @param locationName names separated by "|", the first one the place
	 */
	public GeocodeQuery(String locationName, String city) {
		mLocationName = locationName;
		mCity = city;
	}

	public String getLocationName() {
		return mLocationName;
	}

	public String getCity() {
		return mCity;
	}
}
