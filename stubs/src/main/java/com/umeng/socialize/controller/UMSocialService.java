/* Stand-in for the social sign-in and share SDK (Umeng): sign-in with the device's local account and sharing through the device's share sheet. */
package com.umeng.socialize.controller;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.ShareContent;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * With no sign-in platform to reach, every platform signs in as one local account of this device:
 * a uid made on the first sign-in and kept in preferences. Listeners hear onStart at once and the
 * result posted to the UI thread.
 */
public class UMSocialService {
	/** the share went to the share sheet */
	public static final int ST_OK = 200;
	/** nothing set to share, or no app on the device takes a share */
	public static final int ST_FAILED = 500;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final SocializeEntity mEntity;
	private ShareContent mShareMedia;

	UMSocialService(String descriptor) {
		mEntity = new SocializeEntity(descriptor);
	}

	private static String getUid(Context context) {
		SharedPreferences sp = context.getSharedPreferences("umeng_socialize", Context.MODE_PRIVATE);
		String uid = sp.getString("uid", null);
		if (uid == null) {
			uid = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString("uid", uid).commit();
		}
		return uid;
	}

	public void doOauthVerify(Context context, final SHARE_MEDIA platform,
			final SocializeListeners.UMAuthListener listener) {
		listener.onStart(platform);
		final Bundle value = new Bundle();
		value.putString("uid", getUid(context));
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(value, platform);
			}
		});
	}

	public void getPlatformInfo(Context context, SHARE_MEDIA platform,
			final SocializeListeners.UMDataListener listener) {
		listener.onStart();
		String uid = getUid(context);
		final Map<String, Object> info = new HashMap<String, Object>();
		info.put("uid", uid);
		// The screen name is made from the first six characters of the local uid; Umeng returns
		// the nickname from the chosen platform's profile.
		info.put("screen_name", "本机用户" + uid.substring(0, 6));
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(200, info);
			}
		});
	}

	public void setShareMedia(ShareContent media) {
		mShareMedia = media;
	}

	/**
	 * Hands the title, text and link set by setShareMedia to the device's share sheet.
	 */
	public void postShare(Context context, final SHARE_MEDIA platform,
			final SocializeListeners.SnsPostListener listener) {
		listener.onStart();
		int code = ST_FAILED;
		if (mShareMedia != null) {
			StringBuilder text = new StringBuilder();
			for (String s : new String[] { mShareMedia.mShareContent, mShareMedia.mTargetUrl }) {
				if (s != null) {
					text.append(text.length() > 0 ? "\n" : "").append(s);
				}
			}
			// The platform argument and any share image are ignored here, and every share goes to
			// the system chooser as plain text; Umeng posts to the given platform.
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("text/plain");
			send.putExtra(Intent.EXTRA_SUBJECT, mShareMedia.mTitle);
			send.putExtra(Intent.EXTRA_TEXT, text.toString());
			Intent chooser = Intent.createChooser(send, mShareMedia.mTitle);
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				context.startActivity(chooser);
				code = ST_OK;
			} catch (ActivityNotFoundException e) {
			}
		}
		final int stCode = code;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(platform, stCode, mEntity);
			}
		});
	}
}
