/* Stand-in for the chat SDK's demo app (EaseMob chatuidemo): the list of pending friend requests. */
package com.easemob.chatuidemo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMContactManager;
import com.easemob.exceptions.EaseMobException;
import com.selvirel.carmayor.App;
import com.selvirel.carmayor.util.T;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Lists the friend requests to the logged-in user; accepting one makes the two chat contacts and
 * adds the friend at the backend.
 */
public class NewFriendsMsgActivity extends Activity {
	private final List<Map.Entry<String, String>> mData = new ArrayList<Map.Entry<String, String>>();
	private BaseAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("申请与通知");
		mData.addAll(EMContactManager.getInstance().getInvitations().entrySet());
		mAdapter = new BaseAdapter() {
			public int getCount() {
				return mData.size();
			}

			public Object getItem(int position) {
				return mData.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(final int position, View convertView, ViewGroup parent) {
				LinearLayout row = new LinearLayout(NewFriendsMsgActivity.this);
				TextView text = new TextView(NewFriendsMsgActivity.this);
				text.setText(mData.get(position).getKey() + ": " + mData.get(position).getValue());
				row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
				Button accept = new Button(NewFriendsMsgActivity.this);
				accept.setText("同意");
				accept.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						accept(mData.get(position).getKey());
					}
				});
				row.addView(accept);
				return row;
			}
		};
		ListView list = new ListView(this);
		list.setAdapter(mAdapter);
		setContentView(list);
	}

	private void accept(String username) {
		try {
			EMContactManager.getInstance().acceptInvitation(username);
			App.getInstance().getMemberService().asyncAddFriend(username);
			T.showShort(this, "已同意");
		} catch (EaseMobException e) {
			e.printStackTrace();
			T.showShort(this, "同意失败");
		}
		mData.clear();
		mData.addAll(EMContactManager.getInstance().getInvitations().entrySet());
		mAdapter.notifyDataSetChanged();
	}
}
