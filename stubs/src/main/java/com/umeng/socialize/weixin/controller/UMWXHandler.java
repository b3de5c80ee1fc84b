/* Stand-in for the social sign-in and share SDK (Umeng): the WeChat platform set-up. */
package com.umeng.socialize.weixin.controller;

import android.content.Context;

/**
 * Shares go through the device's share sheet, so the app id and secret are only kept and adding
 * the platform needs nothing more.
 */
public class UMWXHandler {
	public final String mAppId;
	public final String mAppSecret;
	public boolean mToCircle;

	public UMWXHandler(Context context, String appId, String appSecret) {
		mAppId = appId;
		mAppSecret = appSecret;
	}

	public void setToCircle(boolean toCircle) {
		mToCircle = toCircle;
	}

	/**
	 * Empty here; in the Umeng SDK this registers WeChat (or Moments, after setToCircle(true))
	 * with the social SDK.
	 */
	public void addToSocialSDK() {
	}
}
