/* Stand-in for the chat SDK (EaseMob): one user's conversation with a peer or a group. */
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {
	private final String mId;
	private final boolean mGroup;
	private final List<EMMessage> mMessages = new ArrayList<EMMessage>();
	private int mUnread;

	EMConversation(String id, boolean group) {
		mId = id;
		mGroup = group;
	}

	/**
	 * The peer's username, or the group id for a group conversation.
	 */
	public String getUserName() {
		return mId;
	}

	public boolean isGroup() {
		return mGroup;
	}

	synchronized void add(EMMessage message, boolean unread) {
		mMessages.add(message);
		if (unread) {
			mUnread++;
		}
	}

	public synchronized List<EMMessage> getAllMessages() {
		return new ArrayList<EMMessage>(mMessages);
	}

	public synchronized EMMessage getLastMessage() {
		return mMessages.isEmpty() ? null : mMessages.get(mMessages.size() - 1);
	}

	public synchronized int getUnreadMsgCount() {
		return mUnread;
	}

	public synchronized void markAllMessagesAsRead() {
		mUnread = 0;
	}
}
