/*
 * Works out the great-circle (haversine) distance from the device's saved position to a given
 * point and returns it as text in metres or kilometres. The saved position is read from the
 * "user_info" preferences, and a missing value counts as 0. The raw distance is first formatted to
 * four decimals, then reparsed by getFormatSize to choose the unit.
 */
package com.selvirel.carmayor.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.selvirel.carmayor.App;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class CaculateUtil {
	private static float earthRadius = 6378137; // 地球半径,单位m

	public static String calculateDistance(String longtitude, String latitude) {

		SharedPreferences preferences = App.getInstance().getSharedPreferences(
				"user_info", Context.MODE_PRIVATE);
		// Latitudes are turned into radians here, but longitudes stay in degrees until their
		// difference is converted inside the formula.
		float lat1 = (float) (preferences.getFloat("MyLatitude", 0) * Math.PI / 180.0f);
		float lon1 = preferences.getFloat("MyLongitude", 0);
		// Float.parseFloat throws on null or non-numeric coordinates; nothing here catches it.
		float lat2 = (float) (Float.parseFloat(latitude) * Math.PI / 180.0f);
		float lon2 = Float.parseFloat(longtitude);
		double distance = 2 * Math
				.asin(Math.sqrt(Math.pow(Math.sin((lat1 - lat2) / 2), 2)
						+ Math.cos(lat1)
						* Math.cos(lat2)
						* Math.pow(
								Math.sin((lon1 - lon2) * Math.PI / 180 / 2), 2)));

		// Scales the central angle in radians to metres on a sphere of earthRadius.
		distance *= earthRadius;

		// Locale.US keeps '.' as the decimal separator, so Float.parseFloat in getFormatSize can
		// read the text back.
		DecimalFormat df = new DecimalFormat("###.0000", DecimalFormatSymbols.getInstance(Locale.US));
		String distanceText = df.format(distance);
		return getFormatSize(distanceText);
	}

	private static String getFormatSize(String value) {
		float dis = Float.parseFloat(value);
		if (dis < 1000) { // 小于1000m,展示单位为m
			String results = Float.toString(dis);
			BigDecimal bd = new BigDecimal(results);
			DecimalFormat df = new DecimalFormat("##0.00");
			results = String.valueOf(df.format(bd));
			results = new StringBuilder(results).append("m").toString();
			return results;
		} else { // 大于1000m，展示单位为km
			// For example, 12345.6 m becomes 12.3456, which prints as "12.35km".
			dis = dis / 1000;
			String results = Float.toString(dis);
			BigDecimal bd = new BigDecimal(results);
			DecimalFormat df = new DecimalFormat("###,##0.00");
			results = String.valueOf(df.format(bd));
			results = new StringBuilder(results).append("km").toString();
			return results;
		}
	}
}
