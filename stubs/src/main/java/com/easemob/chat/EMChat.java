/* Stand-in for the chat SDK (EaseMob): start of the in-process chat replacement. */
package com.easemob.chat;

import android.content.Context;

/**
 * The chat replacement keeps all its state in memory in this process, so starting it only keeps the
 * context.
 */
public class EMChat {
	private static final EMChat instance = new EMChat();
	private Context mContext;

	public static EMChat getInstance() {
		return instance;
	}

	public void init(Context context) {
		mContext = context;
	}
}
