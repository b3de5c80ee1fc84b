/* Stand-in for the social sign-in and share SDK (Umeng): the QQ sign-in set-up. */
package com.umeng.socialize.sso;

import android.app.Activity;

/**
 * Sign-in completes for the device's local account, so the app id and key are only kept and
 * adding the platform needs nothing more.
 */
public class UMQQSsoHandler {
	public final String mAppId;
	public final String mAppKey;

	public UMQQSsoHandler(Activity activity, String appId, String appKey) {
		mAppId = appId;
		mAppKey = appKey;
	}

	/**
	 * Empty here; in the Umeng SDK this registers the QQ platform with the social SDK.
	 */
	public void addToSocialSDK() {
	}
}
