/* Stand-in for the chat SDK's demo app (EaseMob chatuidemo): keeps the chat id and password in preferences and the contact map in memory. */
package com.easemob.chatuidemo;

import android.content.Context;
import android.content.SharedPreferences;

import com.easemob.chatuidemo.domain.User;
import com.selvirel.carmayor.App;

import java.util.HashMap;
import java.util.Map;

public class DemoHXSDKHelper {
	private Map<String, User> mContactList = new HashMap<String, User>();

	private SharedPreferences prefs() {
		return App.applicationContext.getSharedPreferences("hx_info", Context.MODE_PRIVATE);
	}

	public Map<String, User> getContactList() {
		return mContactList;
	}

	public void setContactList(Map<String, User> contactList) {
		mContactList = contactList;
	}

	public String getHXId() {
		return prefs().getString("username", null);
	}

	public void setHXId(String hxId) {
		prefs().edit().putString("username", hxId).commit();
	}

	public String getPassword() {
		return prefs().getString("pwd", null);
	}

	public void setPassword(String pwd) {
		prefs().edit().putString("pwd", pwd).commit();
	}
}
