/* Stand-in for the chat SDK (EaseMob): contacts and friend requests of the in-process chat replacement. */
package com.easemob.chat;

import android.text.TextUtils;

import com.easemob.exceptions.EaseMobException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A friend request waits, per receiving user, until accepted; it reaches the contact listeners when
 * its receiver logs in.
 */
public class EMContactManager {
	private static final EMContactManager instance = new EMContactManager();
	/** receiver -> (sender -> reason) */
	private final Map<String, Map<String, String>> mInvitations = new HashMap<String, Map<String, String>>();
	private final Map<String, Set<String>> mContacts = new HashMap<String, Set<String>>();
	private final List<EMContactListener> mListeners = new CopyOnWriteArrayList<EMContactListener>();

	/**
	 * Hears a friend request to the logged-in user, on a worker thread.
	 */
	public interface EMContactListener {
		void onContactInvited(String username, String reason);
	}

	public static EMContactManager getInstance() {
		return instance;
	}

	private static String me() throws EaseMobException {
		String user = EMChatManager.getInstance().getCurrentUser();
		if (user == null) {
			throw new EaseMobException("未登录");
		}
		return user;
	}

	/**
	 * Sends a friend request from the logged-in user.
	 */
	public synchronized void addContact(String username, String reason) throws EaseMobException {
		String me = me();
		if (TextUtils.isEmpty(username) || username.equals(me)) {
			throw new EaseMobException("无效的用户名");
		}
		Map<String, String> map = mInvitations.get(username);
		if (map == null) {
			map = new LinkedHashMap<String, String>();
			mInvitations.put(username, map);
		}
		// Requests are kept only in this process's memory until the receiver accepts; the EaseMob
		// SDK sends a friend request through its server instead.
		map.put(me, reason);
	}

	public synchronized void deleteContact(String username) throws EaseMobException {
		String me = me();
		contacts(me).remove(username);
		contacts(username).remove(me);
	}

	/**
	 * Pending friend requests to the logged-in user: sender -> reason.
	 */
	public synchronized Map<String, String> getInvitations() {
		Map<String, String> map = mInvitations.get(EMChatManager.getInstance().getCurrentUser());
		return map == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<String, String>(map);
	}

	public synchronized void acceptInvitation(String username) throws EaseMobException {
		String me = me();
		Map<String, String> map = mInvitations.get(me);
		if (map == null || map.remove(username) == null) {
			throw new EaseMobException("没有该好友申请");
		}
		contacts(me).add(username);
		contacts(username).add(me);
	}

	private Set<String> contacts(String user) {
		Set<String> set = mContacts.get(user);
		if (set == null) {
			set = new HashSet<String>();
			mContacts.put(user, set);
		}
		return set;
	}

	void deliverInvitations(String user) {
		Map<String, String> map;
		synchronized (this) {
			map = mInvitations.get(user);
			map = map == null ? null : new LinkedHashMap<String, String>(map);
		}
		if (map != null) {
			for (Map.Entry<String, String> e : map.entrySet()) {
				for (EMContactListener l : mListeners) {
					l.onContactInvited(e.getKey(), e.getValue());
				}
			}
		}
	}

	public void addContactListener(EMContactListener listener) {
		mListeners.add(listener);
	}

	public void removeContactListener(EMContactListener listener) {
		mListeners.remove(listener);
	}
}
