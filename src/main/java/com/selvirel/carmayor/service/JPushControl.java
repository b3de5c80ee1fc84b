/*
 * Sends an alias or a set of tags to JPush through a Handler, retrying once per timeout. setAlias
 * and setTag only post a message; mHandler's handleMessage makes the JPushInterface call. The
 * result arrives at the matching callback, which on code 6002 re-posts the same message 60 seconds
 * later if the device is connected. Because mHandler is built with new Handler(), create() must
 * run on a thread with a Looper.
 */
package com.selvirel.carmayor.service;

import android.os.Handler;
import android.os.Message;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.selvirel.carmayor.App;
import com.selvirel.carmayor.log.Log;
import com.selvirel.carmayor.util.AppUtil;

import java.util.LinkedHashSet;
import java.util.Set;

public class JPushControl {
	private static final int MSG_SET_ALIAS = 1001;
	private static final int MSG_SET_TAGS = 1002;

	private final TagAliasCallback mAliasCallback = new TagAliasCallback() {
		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			String aliasString = null;
			switch (code) {
			case 0:
				aliasString = "Set tag and alias success";
				Log.i(aliasString,null);
				break;
			// Code 6002 re-sends the same alias after 60,000 ms, but only while AppUtil reports a
			// connection. Offline, it logs and does not retry.
			case 6002:
				// timeout: retry after 60s when the network is available
				if (AppUtil.isConnected(App.getInstance()))
					mHandler.sendMessageDelayed(
							mHandler.obtainMessage(MSG_SET_ALIAS, alias),
							1000 * 60);
				else {
					Log.i("No network",null);
				}
				break;
			default:
				aliasString = "Failed with errorCode = " + code;
				Log.e(aliasString,null);
			}
		}

	};

	private final TagAliasCallback mTagsCallback = new TagAliasCallback() {
		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			String tagString = null;
			switch (code) {
			case 0:
				tagString = "Set tag and alias success";
				Log.i(tagString,null);
				break;
			case 6002:
				tagString = "Failed to set alias and tags due to timeout. Try again after 60s.";
				Log.i(tagString,null);
				// Same retry rule as the alias callback, re-posting the original tag set.
				if (AppUtil.isConnected(App.getInstance()))
					mHandler.sendMessageDelayed(
							mHandler.obtainMessage(MSG_SET_TAGS, tags),
							1000 * 60);
				else {
					Log.i("No network",null);
				}
				break;
			default:
				tagString = "Failed with errorCode = " + code;
				Log.i(tagString,null);
			}
		}

	};

	/**
	 * Each request uses a null for the part it does not set, so alias retries send no tags and tag
	 * retries send no alias.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SET_ALIAS:
				JPushInterface.setAliasAndTags(App.getInstance(),
						(String) msg.obj, null, mAliasCallback);
				break;
			case MSG_SET_TAGS:
				JPushInterface.setAliasAndTags(App.getInstance(), null,
						(Set<String>) msg.obj, mTagsCallback);
				break;
			default:
			}

		};
	};

	public static JPushControl create() {
		return new JPushControl();
	}

	// Add Tag to Jpush
	public void setTag(String userInputStr) {
		// Splits on commas and checks each piece. One invalid piece aborts the whole call with no
		// message sent. The LinkedHashSet keeps order and drops repeats, so "a,b,a" sends {a, b}.
		String[] sArray = userInputStr.split(",");
		Set<String> tagSet = new LinkedHashSet<String>();
		for (String sTagItme : sArray) {
			if (!AppUtil.isValidTagAndAlias(sTagItme)) {
				return;
			}
			tagSet.add(sTagItme);
		}
		mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_TAGS, tagSet));
	}

	// Set alias to Jpush
	public void setAlias(String alias) {
		mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS, alias));

	}
}
