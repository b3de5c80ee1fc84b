/*
 * Static helpers over Android system services and package metadata that keep no state. Each one
 * returns a boolean, or a value with a fallback (null or the caller's fallback) in place of an
 * exception.
 */
package com.selvirel.carmayor.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.regex.Pattern;

/**
 * Network state, push tag/alias check, manifest meta-data and device id.
 */
public class AppUtil {

	/** Letters, digits, _!@#$&*+=.| and Chinese characters: what the push service accepts in a tag or alias. */
	private static final Pattern TAG_ALIAS = Pattern.compile("^[\u4E00-\u9FA50-9a-zA-Z_!@#$&*+=.|]+$");

	/**
	 * Whether a network connection is up.
	 */
	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network the info is null, which counts as not connected.
		return info != null && info.isConnected();
	}

	/**
	 * Whether s is a valid push tag or alias.
	 */
	public static boolean isValidTagAndAlias(String s) {
		// The pattern needs at least one character, so an empty string is invalid; a null s throws
		// from matcher.
		return TAG_ALIAS.matcher(s).matches();
	}

	/**
	 * Reads the application's &lt;meta-data&gt; value for metaDataKey, or null when absent.
	 */
	public static String getAppKey(Context context, String metaDataKey) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// metaData is null when the application declares no meta-data at all.
			if (ai.metaData != null) {
				Object value = ai.metaData.get(metaDataKey);
				if (value != null) {
					// Values go through toString, so a numeric meta-data value such as 12345 comes
					// back as "12345".
					return value.toString();
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The device id, or fallback when it cannot be read.
	 */
	public static String getImei(Context context, String fallback) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm.getDeviceId();
			// A null id, or any exception such as a SecurityException for a missing permission,
			// yields the caller's fallback.
			return imei != null ? imei : fallback;
		} catch (Exception e) {
			return fallback;
		}
	}
}
