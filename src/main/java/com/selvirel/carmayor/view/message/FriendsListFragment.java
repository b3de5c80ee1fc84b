/*
 * Lists friends with search, pull-to-refresh and load-more, all through FriendService. It also
 * shows an unread badge for friend requests. Tapping a row opens a chat; a long press asks before
 * deleting the friend. FriendService answers with property-change events. On "Friend_List", mData
 * is taken from the adapter's items, so the click handlers index the same list the rows come from.
 * Deletion removes the contact from the chat SDK first, then asks the backend. The "Delete_Friend"
 * event then reloads the first page.
 */
package com.selvirel.carmayor.view.message;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.chat.EMContactManager;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.easemob.chatuidemo.activity.NewFriendsMsgActivity;
import com.easemob.exceptions.EaseMobException;
import com.selvirel.carmayor.App;
import com.selvirel.carmayor.model.FriendModel;
import com.selvirel.carmayor.service.DataCacheService;
import com.selvirel.carmayor.service.FriendService;
import com.selvirel.carmayor.util.T;
import com.selvirel.carmayor.view.BaseFragment;
import com.selvirel.carmayor.view.MainFragment;
import com.selvirel.carmayor.view.custom.SwipeRefreshLayoutEx;
import com.selvirel.carmayorb.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

/*
 * 好友列表，点击后开始聊天，类似其它通讯APP
 */

public class FriendsListFragment extends BaseFragment implements
		PropertyChangeListener, SwipeRefreshLayout.OnRefreshListener,
		SwipeRefreshLayoutEx.OnLoadListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private SwipeRefreshLayoutEx mSwipeLayout;
	private EditText mSearch;
	private RelativeLayout notice;
	private TextView unread_msg_number;
	private ListView listView;
	private ListViewAdapter adapter;
	/**
	 * Taken from adapter.getItems() on each "Friend_List" event and null before the first one;
	 * click handlers index into it by row position.
	 */
	private List<FriendModel> mData;
	private List<String> members;
	/**
	 * Passed to the adapter by initGroup.
	 */
	private boolean mCheck = false;
	protected View mProgressContainer;

	/**
	 * Unread friend-request count. unreadNotice shows it when it is greater than 0.
	 */
	private int mNotice = 0;

	@Override
	protected int getLayoutID() {
		return R.layout.fragment_message_friends;
	}

	@Override
	protected void init() {
		super.init();

		listView = (ListView) findViewById(R.id.listView);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		notice = (RelativeLayout) findViewById(R.id.notice);
		unread_msg_number = (TextView) findViewById(R.id.unread_msg_number);
		// A count set before the view existed is shown now.
		unreadNotice();
		mSearch = (EditText) findViewById(com.selvirel.carmayor.R.id.editSearch);
		// Each text change sends a new search request.
		mSearch.addTextChangedListener(getSearchTextWatcher());

		notice.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(App.getInstance().getContext(),
						NewFriendsMsgActivity.class));
				// Clears both the shared static count and this fragment's badge, since the
				// requests are now being viewed.
				MainFragment.mNotice = 0;
				refreshNotice(0);

			}
		});

		mSwipeLayout = (SwipeRefreshLayoutEx) findViewById(R.id.swipe_refresh);
		mSwipeLayout.setColorSchemeResources(android.R.color.holo_red_light,
				android.R.color.holo_green_light,
				android.R.color.holo_blue_bright,
				android.R.color.holo_orange_light);
		mSwipeLayout.setFooterView(getActivity(), listView,
				R.layout.listview_footer);
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setOnLoadListener(this);
		adapter = new ListViewAdapter(App.getInstance().getContext());
		listView.setAdapter(adapter);
	}

	@Override
	protected void registerListener() {
		// Paired with the removal in onDestroyView, so a destroyed view gets no service events.
		App.getInstance()
				.getService("Friend_Service", FriendService.class)
				.addPropertyChangeListener(this);
		super.registerListener();
	}

	@Override
	public void onDestroyView() {
		App.getInstance()
				.getService("Friend_Service", FriendService.class)
				.removePropertyChangeListener(this);
		super.onDestroyView();
	}

	public ListViewAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// The event value is not read here; the list comes from the adapter, so the adapter must
		// already hold the new items when this fires.
		if ("Friend_List".equalsIgnoreCase(evt.getPropertyName())) {
			if (adapter != null) {
				mData = adapter.getItems();
				adapter.notifyDataSetChanged();
			}
			closeLoading();
		} else if ("Pro_Fail".equalsIgnoreCase(evt.getPropertyName())) {
			closeLoading();
			T.showLong(getActivity(), R.string.server_error);
		} else if ("Pro_DataError".equalsIgnoreCase(evt.getPropertyName())) {
			T.showLong(getActivity(), R.string.pro_data_error);
			closeLoading();
		} else if ("Pro_TokenTimeout".equalsIgnoreCase(evt.getPropertyName())) {
			closeLoading();
		} else if ("Pro_Error".equalsIgnoreCase(evt.getPropertyName())) {
			T.showLong(getActivity(), R.string.server_error);
			closeLoading();
		} else if ("Pro_ParamsError".equalsIgnoreCase(evt.getPropertyName())) {
			T.showLong(getActivity(), (String) evt.getNewValue());
			closeLoading();
		} else if ("Delete_Friend".equalsIgnoreCase(evt.getPropertyName())) {
			T.showShort(getActivity(), "删除好友成功");
			App.getInstance()
					.getService("Friend_Service", FriendService.class)
					.asyncGetFriendList("0");
			closeLoading();
		}
	}

	/**
	 * 初始化群组
	 */
	public void initGroup(boolean check) {
		// Stores the flag, then fires "Friend_List" through the service, which reaches
		// propertyChange here while this fragment is registered and re-reads mData.
		mCheck = check;
		App.getInstance().getService("Friend_Service", FriendService.class)
				.fire("Friend_List", "");
		adapter.setIscheck(mCheck);
	}

	/**
	 * 刷新消息提醒
	 */

	public void refreshNotice(int notice) {
		// Stores the count and redraws the badge; also callable before init.
		mNotice = notice;
		unreadNotice();

	}

	public void unreadNotice() {
		// If called before init(), a TextView from a fresh inflation of the layout is used, so the
		// lines below have a non-null target; init() shows the count again on the real view.
		if (unread_msg_number == null) {
			unread_msg_number = (TextView) App
					.getInstance()
					.getContext()
					.getLayoutInflater()
					.inflate(R.layout.fragment_message_friends, null)
					.findViewById(R.id.unread_msg_number);
		}
		// Posting through runOnUiThread lets callers on any thread update the badge. For example,
		// mNotice 3 shows "3", and 0 or a negative value hides it.
		if (mNotice > 0) {
			App.getInstance().getContext().runOnUiThread(new Runnable() {
				public void run() {
					unread_msg_number.setVisibility(View.VISIBLE);
					unread_msg_number.setText(mNotice + "");
				}
			});

		} else {
			App.getInstance().getContext().runOnUiThread(new Runnable() {
				public void run() {
					unread_msg_number.setVisibility(View.GONE);
				}
			});
		}
	}

	// 加载更多
	@Override
	public void onLoad() {
		// The cursor is the last cached record's mMaillistid, with the current search text. A last
		// id of "88" and search "li" gives asyncGetFriendList("88", "li"). An empty id falls back
		// to "0", and an empty or null cache sends nothing.
		List<FriendModel> models = (List<FriendModel>) App.getInstance()
				.getService("DataCache_Service", DataCacheService.class)
				.get("FriendList");
		if (models != null && models.size() > 0) {
			String startid = models.get(models.size() - 1).mMaillistid;
			if (TextUtils.isEmpty(startid)) {
				App.getInstance()
						.getService("Friend_Service", FriendService.class)
						.asyncGetFriendList("0", mSearch.getText().toString());
			} else {
				App.getInstance()
						.getService("Friend_Service", FriendService.class)
						.asyncGetFriendList(startid,
								mSearch.getText().toString());
			}
		}
	}

	// 下拉刷新
	@Override
	public void onRefresh() {
		// Reloads from "0" but keeps the current search filter.
		App.getInstance().getService("Friend_Service", FriendService.class)
				.asyncGetFriendList("0", mSearch.getText().toString());
	}

	/**
	 * 刷新完成，停止刷新加载效果
	 */
	protected void closeLoading() {
		// Events can arrive before init has set the layout, so a null layout is skipped.
		if (mSwipeLayout != null) {
			mSwipeLayout.setRefreshing(false);
			mSwipeLayout.setLoadingMore(false);
		}
	}

	/**
	 * 条目点击 开始聊天
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position indexes mData, the adapter's own list, so the row and the friend match.
		Intent intent = new Intent(App.getInstance().getContext(),
				ChatActivity.class);

		// ChatActivity reads these extra keys.
		intent.putExtra("userId", mData.get(position).mUsername);
		intent.putExtra("nickname", mData.get(position).mNickname);
		intent.putExtra("avator", mData.get(position).mAvator);
		App.getInstance().getContext().startActivity(intent);

	}

	/**
	 * 条目长按 删除该条目
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {

		// The dialog is built on the app's context. Returning true below marks the long press as
		// consumed.
		new AlertDialog.Builder(App.getInstance().getContext())
				.setTitle("是否删除好友")
				.setPositiveButton("确定",
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// 从环信删除好友
								try {
									// The backend delete runs only if the chat-SDK removal does
									// not throw. An EaseMobException skips it and shows a failure
									// toast instead.
									EMContactManager
											.getInstance()
											.deleteContact(
													mData.get(position).mUsername);
									Log.i("message", " mUsername = "
											+ mData.get(position).mUsername);
									// 从后台删除好友
									App.getInstance()
											.getService("Friend_Service",
													FriendService.class)
											.asyncDeleteFriend(
													mData.get(position).mFriendid);
									Log.i("message", " mFriendid = "
											+ mData.get(position).mFriendid);
								} catch (EaseMobException e) {
									// 返回失败信息
									Log.i("message", e.toString());
									e.printStackTrace();
									T.showShort(getActivity(),
											"删除好友失败");
								}
							}
						}).setNegativeButton("取消", null).create().show();
		return true;
	}

	/**
	 * 刷新方法
	 */
	@Override
	public void refresh() {
		// Reloads the first page without a search argument.
		App.getInstance().getService("Friend_Service", FriendService.class)
				.asyncGetFriendList("0");
		super.refresh();
	}

	/**
	 * 搜索框的监听
	 */
	private TextWatcher getSearchTextWatcher() {
		return new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Every change, deletions included, sends a first-page request carrying the whole
				// current text.
				App.getInstance().getService("Friend_Service", FriendService.class)
						.asyncGetFriendList("0", s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		};
	}
}
