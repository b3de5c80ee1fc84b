/* Stand-in for the chat SDK (EaseMob): login and conversations of the in-process chat replacement. */
package com.easemob.chat;

import android.text.TextUtils;

import com.easemob.EMCallBack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * With no other chat peer, a sent message is stored in the sender's conversation and, as unread, in
 * each receiver's. Listeners hear a message that reaches the logged-in user.
 */
public class EMChatManager {
	private static final EMChatManager instance = new EMChatManager();
	private volatile String mCurrentUser;
	/** user -> (peer username or group id -> conversation) */
	private final Map<String, Map<String, EMConversation>> mConversations = new HashMap<String, Map<String, EMConversation>>();
	private final List<EMMessageListener> mListeners = new CopyOnWriteArrayList<EMMessageListener>();

	/**
	 * Hears a new message for the logged-in user, on the thread that delivered it.
	 */
	public interface EMMessageListener {
		void onNewMessage(EMMessage message);
	}

	public static EMChatManager getInstance() {
		return instance;
	}

	/**
	 * Reports from a worker thread: progress once, as the SDK does, then the result. Needs a
	 * non-empty user and password; pending friend requests reach the contact listeners after
	 * onSuccess.
	 */
	public void login(final String user, final String pwd, final EMCallBack callback) {
		new Thread(new Runnable() {
			public void run() {
				if (TextUtils.isEmpty(user) || TextUtils.isEmpty(pwd)) {
					callback.onError(-1, "用户名或密码为空");
					return;
				}
				callback.onProgress(0, "");
				// Any non-empty user and password are accepted, while the SDK checks them with its
				// chat server.
				mCurrentUser = user;
				callback.onSuccess();
				EMContactManager.getInstance().deliverInvitations(user);
			}
		}).start();
	}

	public void logout() {
		// Only forgets the user, whereas the SDK also closes its connection to the chat server.
		mCurrentUser = null;
	}

	public String getCurrentUser() {
		return mCurrentUser;
	}

	/**
	 * Conversations live in memory here, so there is nothing to load.
	 */
	public void loadAllConversations() {
	}

	/**
	 * The logged-in user's conversations, keyed by peer username or group id.
	 */
	public synchronized Map<String, EMConversation> getAllConversations() {
		Map<String, EMConversation> map = mConversations.get(mCurrentUser);
		return map == null ? Collections.<String, EMConversation>emptyMap()
				: new HashMap<String, EMConversation>(map);
	}

	/**
	 * The logged-in user's conversation with a peer or group, made if new.
	 */
	public EMConversation getConversation(String id, boolean group) {
		return conversation(mCurrentUser, id, group);
	}

	private synchronized EMConversation conversation(String user, String id, boolean group) {
		Map<String, EMConversation> map = mConversations.get(user);
		if (map == null) {
			map = new HashMap<String, EMConversation>();
			mConversations.put(user, map);
		}
		EMConversation c = map.get(id);
		if (c == null) {
			c = new EMConversation(id, group);
			map.put(id, c);
		}
		return c;
	}

	/**
	 * Stores the message for its sender and its receivers: the peer, or every member of the group.
	 */
	public void sendMessage(EMMessage message) {
		String from = message.getFrom();
		List<String> receivers = new ArrayList<String>();
		if (message.isGroup()) {
			EMGroup group = EMGroupManager.getInstance().getGroup(message.getTo());
			if (group != null) {
				receivers.addAll(group.getMembers());
			}
			receivers.remove(from);
			conversation(from, message.getTo(), true).add(message, false);
			for (String r : receivers) {
				conversation(r, message.getTo(), true).add(message, true);
			}
		} else {
			receivers.add(message.getTo());
			conversation(from, message.getTo(), false).add(message, false);
			conversation(message.getTo(), from, false).add(message, true);
		}
		if (mCurrentUser != null && receivers.contains(mCurrentUser)) {
			for (EMMessageListener l : mListeners) {
				l.onNewMessage(message);
			}
		}
	}

	public void addMessageListener(EMMessageListener listener) {
		mListeners.add(listener);
	}

	public void removeMessageListener(EMMessageListener listener) {
		mListeners.remove(listener);
	}
}
