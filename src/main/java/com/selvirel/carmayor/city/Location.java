/*
 * Mutable holder of address strings and coordinates, with every field public and starting as null
 * or 0.0.
 */
package com.selvirel.carmayor.city;

public class Location {

	public String mCity;
	public String mRoad;
	public String mStreet;
	public String mProvince;
	public String mAddress;
	public String mCitypiny;
	public double mLatitude;
	public double mLongitude;
	public String mCountry;
}
