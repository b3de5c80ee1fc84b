/* Stand-in for the AMap search SDK: one place found for a name. */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class GeocodeAddress {
	private final String mProvince;
	private final String mCity;
	private final String mFormatAddress;
	private final LatLonPoint mLatLonPoint;

	/** null names are kept as "" */
	public GeocodeAddress(String province, String city, String formatAddress, LatLonPoint point) {
		mProvince = province == null ? "" : province;
		mCity = city == null ? "" : city;
		mFormatAddress = formatAddress == null ? "" : formatAddress;
		mLatLonPoint = point;
	}

	public String getProvince() {
		return mProvince;
	}

	/** with its suffix, e.g. "杭州市"; "" when the place has none */
	public String getCity() {
		return mCity;
	}

	public String getFormatAddress() {
		return mFormatAddress;
	}

	public LatLonPoint getLatLonPoint() {
		return mLatLonPoint;
	}
}
