/*
 * Rebuilds mData from the chat SDK's conversations each time refresh runs: in onResume, and on the
 * UI thread after each new message. It keeps conversations that have a last message and sorts them
 * newest first. For each single-chat peer it has not yet asked about, it starts asyncGetInfo on
 * UserInfoServer. When that service reports "GetInfo", the adapter redraws and getInfo reads names
 * and avatars from DataCacheService's cache "GetInfo". Tapping a row opens ChatActivity with group
 * or peer extras, and the listeners added in registerListener are removed in onDestroyView.
 */
package com.selvirel.carmayor.view.message;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.easemob.chatuidemo.utils.UserUtils;
import com.selvirel.carmayor.App;
import com.selvirel.carmayor.model.UserInfoModel;
import com.selvirel.carmayor.service.DataCacheService;
import com.selvirel.carmayor.service.UserInfoServer;
import com.selvirel.carmayor.view.BaseFragment;
import com.selvirel.carmayorb.R;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * 会话列表，最新的会话在前，点击后进入聊天
 */

public class DialoguesListFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, EMChatManager.EMMessageListener {

	private ListView listView;
	private DialoguesAdapter adapter;
	/**
	 * Conversations with at least one message, newest first.
	 */
	private List<EMConversation> mData = new ArrayList<EMConversation>();
	/**
	 * Peers whose nickname and avatar were already asked for, so each is fetched once.
	 */
	private Set<String> mAsked = new HashSet<String>();

	@Override
	protected int getLayoutID() {
		return R.layout.fragment_dialogues_list;
	}

	@Override
	protected void init() {
		super.init();
		listView = (ListView) findViewById(R.id.listView);
		listView.setOnItemClickListener(this);
		adapter = new DialoguesAdapter();
		listView.setAdapter(adapter);
	}

	@Override
	protected void registerListener() {
		App.getInstance().getService("GetInfo_Service", UserInfoServer.class)
				.addPropertyChangeListener(this);
		EMChatManager.getInstance().addMessageListener(this);
		super.registerListener();
	}

	@Override
	public void onDestroyView() {
		App.getInstance().getService("GetInfo_Service", UserInfoServer.class)
				.removePropertyChangeListener(this);
		EMChatManager.getInstance().removeMessageListener(this);
		super.onDestroyView();
	}

	/**
	 * Coming back from a chat shows its messages as read.
	 */
	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// The cache "GetInfo" now holds one more peer's nickname and avatar.
		if ("GetInfo".equalsIgnoreCase(evt.getPropertyName()) && adapter != null) {
			// The adapter check covers events that arrive before init has built the list.
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Heard on the sending thread, so the list is reloaded on the UI thread.
	 */
	@Override
	public void onNewMessage(EMMessage message) {
		Activity activity = getActivity();
		// getActivity is null once the fragment is detached; the message is then skipped here and
		// shows up at the next onResume.
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					refresh();
				}
			});
		}
	}

	/**
	 * 刷新方法
	 */
	@Override
	public void refresh() {
		// Rebuilt from scratch each time, so conversations that no longer exist drop out.
		mData.clear();
		for (EMConversation c : EMChatManager.getInstance().getAllConversations().values()) {
			if (c.getLastMessage() != null) {
				mData.add(c);
				// Set.add returns false for a peer already present, so each peer's info is
				// requested once per fragment instance; group conversations are never looked up.
				if (!c.isGroup() && mAsked.add(c.getUserName())) {
					App.getInstance().getService("GetInfo_Service", UserInfoServer.class)
							.asyncGetInfo(c.getUserName());
				}
			}
		}
		Collections.sort(mData, new Comparator<EMConversation>() {
			public int compare(EMConversation a, EMConversation b) {
				// b before a gives newest first, and Long.compare avoids the overflow a
				// subtraction of times could cause.
				return Long.compare(b.getLastMessage().getMsgTime(), a.getLastMessage().getMsgTime());
			}
		});
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		super.refresh();
	}

	/**
	 * The peer's nickname and avatar from the cache "GetInfo", or null before it arrives.
	 */
	@SuppressWarnings("unchecked")
	private UserInfoModel getInfo(String username) {
		// The cached value is a list of maps keyed by username; the scan runs to the end, so a
		// later map holding the same key wins.
		List<Map<String, UserInfoModel>> cache = (List<Map<String, UserInfoModel>>) App.getInstance()
				.getService("DataCache_Service", DataCacheService.class).get("GetInfo");
		UserInfoModel info = null;
		if (cache != null) {
			for (Map<String, UserInfoModel> map : cache) {
				if (map.containsKey(username)) {
					info = map.get(username);
				}
			}
		}
		return info;
	}

	/**
	 * 条目点击 开始聊天
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		EMConversation c = mData.get(position);
		Intent intent = new Intent(App.getInstance().getContext(), ChatActivity.class);
		// Groups pass chatType 2 and the group id; single chats pass the peer id, with the
		// nickname falling back to the username and the avatar to "" until info arrives.
		if (c.isGroup()) {
			intent.putExtra("chatType", 2);
			intent.putExtra("groupId", c.getUserName());
		} else {
			UserInfoModel info = getInfo(c.getUserName());
			intent.putExtra("userId", c.getUserName());
			intent.putExtra("nickname", info != null ? info.nickname : c.getUserName());
			intent.putExtra("avator", info != null ? info.avator : "");
		}
		App.getInstance().getContext().startActivity(intent);
	}

	private class DialoguesAdapter extends BaseAdapter {
		public int getCount() {
			return mData.size();
		}

		public Object getItem(int position) {
			return mData.get(position);
		}

		public long getItemId(int position) {
			// The position doubles as the id, since rows map one-to-one onto mData.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused, and every field below is set on each call so no earlier
			// conversation's data stays visible.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.dialogues_list_item, parent, false);
			}
			EMConversation c = mData.get(position);
			String name = c.getUserName();
			String avator = "";
			if (c.isGroup()) {
				EMGroup group = EMGroupManager.getInstance().getGroup(name);
				// A group unknown to the group manager shows the fixed label.
				name = group != null ? group.getGroupName() : "临时会话群";
			} else {
				UserInfoModel info = getInfo(name);
				if (info != null) {
					// An empty nickname keeps the username as the shown name.
					name = TextUtils.isEmpty(info.nickname) ? name : info.nickname;
					avator = info.avator;
				}
			}
			// The avatar is "" until the peer's info is cached, and for groups.
			UserUtils.setUserAvatar(parent.getContext(), avator,
					(ImageView) convertView.findViewById(R.id.photo));
			((TextView) convertView.findViewById(R.id.txtName)).setText(name);
			((TextView) convertView.findViewById(R.id.txtMessage)).setText(c.getLastMessage().getText());
			TextView unread = (TextView) convertView.findViewById(R.id.unread_msg_number);
			int count = c.getUnreadMsgCount();
			unread.setText(count + "");
			// The unread badge shows the count and is hidden when it is zero.
			unread.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}
}
