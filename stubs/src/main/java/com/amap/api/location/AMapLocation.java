/* Stand-in for the AMap location SDK: a fix with the address found for it. */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	private String mCountry = "";
	private String mProvince = "";
	private String mCity = "";
	private String mRoad = "";
	private String mStreet = "";
	private String mAddress = "";
	private AMapLocException mException = new AMapLocException(AMapLocException.ERROR_CODE_NONE);

	public AMapLocation(String provider) {
		super(provider);
	}

	public AMapLocation(Location location) {
		super(location);
	}

	public AMapLocException getAMapException() {
		return mException;
	}

	void setAMapException(AMapLocException exception) {
		mException = exception;
	}

	public String getCountry() {
		return mCountry;
	}

	void setCountry(String country) {
		mCountry = country;
	}

	public String getProvince() {
		return mProvince;
	}

	public void setProvince(String province) {
		mProvince = province;
	}

	/** with its suffix, e.g. "杭州市" */
	public String getCity() {
		return mCity;
	}

	public void setCity(String city) {
		mCity = city;
	}

	public String getRoad() {
		return mRoad;
	}

	public void setRoad(String road) {
		mRoad = road;
	}

	public String getStreet() {
		return mStreet;
	}

	void setStreet(String street) {
		mStreet = street;
	}

	public String getAddress() {
		return mAddress;
	}

	void setAddress(String address) {
		mAddress = address;
	}
}
