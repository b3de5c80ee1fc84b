/* Stand-in for the chat SDK (EaseMob): a text message of the in-process chat replacement. */
package com.easemob.chat;

public class EMMessage {
	private final String mFrom, mTo, mText;
	private final boolean mGroup;
	private final long mTime = System.currentTimeMillis();

	/**
	 * @param to the peer's username, or the group id when group is true
	 */
	public EMMessage(String from, String to, String text, boolean group) {
		mFrom = from;
		mTo = to;
		mText = text;
		mGroup = group;
	}

	public String getFrom() {
		return mFrom;
	}

	public String getTo() {
		return mTo;
	}

	public String getText() {
		return mText;
	}

	public boolean isGroup() {
		return mGroup;
	}

	public long getMsgTime() {
		return mTime;
	}
}
