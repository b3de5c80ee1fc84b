/* Stand-in for the chat SDK (EaseMob): groups of the in-process chat replacement. */
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class EMGroupManager {
	private static final EMGroupManager instance = new EMGroupManager();
	private final Map<String, EMGroup> mGroups = new HashMap<String, EMGroup>();
	private long mNextId = System.currentTimeMillis();

	public static EMGroupManager getInstance() {
		return instance;
	}

	/**
	 * Groups live in memory here, so there is nothing to load.
	 */
	public void loadAllGroups() {
	}

	/**
	 * The logged-in user becomes a member along with the given ones.
	 */
	public synchronized EMGroup createPrivateGroup(String name, String desc, String[] members,
			boolean allowInvite) throws EaseMobException {
		String owner = EMChatManager.getInstance().getCurrentUser();
		if (owner == null) {
			throw new EaseMobException("未登录");
		}
		// desc and allowInvite are ignored here; in the EaseMob SDK they set the group's
		// description and whether members may invite others.
		ArrayList<String> list = new ArrayList<String>(Arrays.asList(members));
		if (!list.contains(owner)) {
			list.add(owner);
		}
		EMGroup group = new EMGroup(String.valueOf(mNextId++), name, list);
		mGroups.put(group.getGroupId(), group);
		return group;
	}

	public synchronized EMGroup getGroup(String groupId) {
		return mGroups.get(groupId);
	}
}
