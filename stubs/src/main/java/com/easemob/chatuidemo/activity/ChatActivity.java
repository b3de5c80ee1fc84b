/* Stand-in for the chat SDK's demo app (EaseMob chatuidemo): the chat screen over the in-process chat replacement. */
package com.easemob.chatuidemo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chatuidemo.utils.UserUtils;

/**
 * A chat with the peer of the extras "userId"/"nickname"/"avator", or with the group of "chatType"
 * 2 and "groupId": lists the conversation's messages and sends typed text into it.
 */
public class ChatActivity extends Activity implements EMChatManager.EMMessageListener {
	private boolean mGroup;
	private String mId, mNickname;
	private EMConversation mConversation;
	private ArrayAdapter<String> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGroup = getIntent().getIntExtra("chatType", 1) == 2;
		mId = getIntent().getStringExtra(mGroup ? "groupId" : "userId");
		mNickname = getIntent().getStringExtra("nickname");
		if (mGroup) {
			EMGroup group = EMGroupManager.getInstance().getGroup(mId);
			mNickname = group != null ? group.getGroupName() : "临时会话群";
		} else if (TextUtils.isEmpty(mNickname)) {
			mNickname = mId;
		}
		mConversation = EMChatManager.getInstance().getConversation(mId, mGroup);

		// The screen is built in code and handles text only, while the EaseMob demo's chat screen
		// also sends voice, pictures and other message types.
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout top = new LinearLayout(this);
		ImageView avatar = new ImageView(this);
		top.addView(avatar, new LinearLayout.LayoutParams(96, 96));
		UserUtils.setUserAvatar(this, getIntent().getStringExtra("avator"), avatar);
		TextView title = new TextView(this);
		title.setText(mNickname);
		top.addView(title);
		root.addView(top);
		ListView list = new ListView(this);
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(mAdapter);
		root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
		LinearLayout bottom = new LinearLayout(this);
		final EditText edit = new EditText(this);
		bottom.addView(edit, new LinearLayout.LayoutParams(0, -2, 1));
		Button send = new Button(this);
		send.setText("发送");
		send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String text = edit.getText().toString();
				if (text.length() > 0) {
					EMChatManager.getInstance().sendMessage(new EMMessage(
							EMChatManager.getInstance().getCurrentUser(), mId, text, mGroup));
					edit.setText("");
					showMessages();
				}
			}
		});
		bottom.addView(send);
		root.addView(bottom);
		setContentView(root);

		showMessages();
		EMChatManager.getInstance().addMessageListener(this);
	}

	@Override
	protected void onDestroy() {
		EMChatManager.getInstance().removeMessageListener(this);
		super.onDestroy();
	}

	/**
	 * Redraws the messages and marks them read.
	 */
	private void showMessages() {
		String me = EMChatManager.getInstance().getCurrentUser();
		mAdapter.clear();
		for (EMMessage m : mConversation.getAllMessages()) {
			String from = TextUtils.equals(m.getFrom(), me) ? "我" : mGroup ? m.getFrom() : mNickname;
			mAdapter.add(from + ": " + m.getText());
		}
		mConversation.markAllMessagesAsRead();
	}

	@Override
	public void onNewMessage(EMMessage message) {
		if (message.isGroup() == mGroup && TextUtils.equals(mId, mGroup ? message.getTo() : message.getFrom())) {
			runOnUiThread(new Runnable() {
				public void run() {
					showMessages();
				}
			});
		}
	}
}
