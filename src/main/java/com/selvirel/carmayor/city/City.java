/*
 * Mutable holder of three strings set by the constructor, plus latitude and longitude, which stay
 * 0.0 unless assigned directly.
 */
package com.selvirel.carmayor.city;

public class City {

	public String mName;
	public String mPinyin;
	public String mFirst;
	public double mLatitude;
	public double mLongitude;

	public City(String name, String pinyin, String first) {
		this.mName = name;
		this.mPinyin = pinyin;
		this.mFirst = first;
	}

	public City() {
	}
}
