/* Stand-in for the chat SDK (EaseMob): a private group of the in-process chat replacement. */
package com.easemob.chat;

import java.util.List;

public class EMGroup {
	private final String mId, mName;
	private final List<String> mMembers;

	EMGroup(String id, String name, List<String> members) {
		mId = id;
		mName = name;
		mMembers = members;
	}

	public String getGroupId() {
		return mId;
	}

	public String getGroupName() {
		return mName;
	}

	public List<String> getMembers() {
		return mMembers;
	}
}
