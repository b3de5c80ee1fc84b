/*
 * Shows a pull-to-refresh, load-more list of members for one tab, and subclasses supply the
 * backing list (getDataSource) and a type code (getType). Both the first page and later pages go
 * to MemberService. Logged-in users get asyncLoadAllMemberInfo; everyone else gets
 * asyncGetNearmerfriList with the coordinates saved in the "user_info" preferences. Replies arrive
 * as property change events, and this class handles only the "Pro_IsChat" reply and the failure
 * events, stopping the spinners on failure. Tapping a row asks NearService about chat and opens
 * the member's profile when the matching reply comes back.
 */
package com.selvirel.carmayor.view.near;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvirel.carmayor.App;
import com.selvirel.carmayor.listener.Refreshable;
import com.selvirel.carmayor.model.MemberModel;
import com.selvirel.carmayor.service.MemberService;
import com.selvirel.carmayor.service.NearService;
import com.selvirel.carmayor.util.CaculateUtil;
import com.selvirel.carmayor.util.T;
import com.selvirel.carmayor.view.BaseFragment;
import com.selvirel.carmayor.view.LoginFragment;
import com.selvirel.carmayor.view.custom.SwipeRefreshLayoutEx;
import com.selvirel.carmayorb.R;

import java.beans.PropertyChangeEvent;
import java.util.List;

public abstract class BaseNeaRequirementFragment extends BaseFragment
		implements SwipeRefreshLayout.OnRefreshListener,
		SwipeRefreshLayoutEx.OnLoadListener, AdapterView.OnItemClickListener,
		Refreshable {
	
	private final double EARTH_RADIUS = 6.378137E06;

	public BaseNeaRequirementFragment() {
		super();
	}

	@Override
	protected int getLayoutID() {
		return R.layout.swipe_refresh_list_content;
	}

	private SwipeRefreshLayoutEx mSwipeLayout;
	private ListView mListView;
	private NearequirementAdapter mAdapter;

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	protected void init() {

		super.init();
		mListView = (ListView) mRootView.findViewById(R.id.listView);
		// The adapter reads getDataSource() on every call, so a subclass changes its list and then
		// notifies this adapter.
		mListView.setAdapter(mAdapter = new NearequirementAdapter());
		mListView.setOnItemClickListener(this);

		mSwipeLayout = (SwipeRefreshLayoutEx) mRootView
				.findViewById(R.id.swipe_refresh);
		mSwipeLayout.setColorSchemeResources(android.R.color.holo_red_light,
				android.R.color.holo_green_light,
				android.R.color.holo_blue_bright,
				android.R.color.holo_orange_light);
		// Adds the list footer that SwipeRefreshLayoutEx shows while onLoad is fetching the next
		// page.
		mSwipeLayout.setFooterView(getActivity(), mListView,
				R.layout.listview_footer);

		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setOnLoadListener(this);
	}

	@Override
	protected void registerListener() {
		// onDestroyView removes these same two listeners, so each registration is paired with its
		// removal.
		App.getInstance().getMemberService().addPropertyChangeListener(this);
		App.getInstance().getService("Near_Service", NearService.class).addPropertyChangeListener(this);
	}

	@Override
	public void onDestroyView() {
		App.getInstance().getMemberService().removePropertyChangeListener(this);
		App.getInstance().getService("Near_Service", NearService.class).removePropertyChangeListener(this);
		super.onDestroyView();
	}

	/**
	 * One-shot flag set through Refreshable; load() acts only while it is true and clears it.
	 */
	private boolean mRefresh = false;

	/** The member whose row was tapped last, until NearService answers "Pro_IsChat". */
	private MemberModel mChatModel;

	@Override
	public void setRefresh(boolean val) {
		mRefresh = val;
	}

	@Override
	public boolean isRefresh() {
		return mRefresh;
	}

	protected SwipeRefreshLayoutEx getSwipeRefreshLayout() {
		return mSwipeLayout;
	}

	protected ListView getListView() {
		return mListView;
	}

	protected BaseAdapter getAdapter() {
		return mAdapter;
	}

	public void refreshList() {
		load();
	}

	/**
	 * The runnable is queued on the layout's message queue, so the spinner and the request start
	 * after the current pass. The flag is cleared right away, so a second load() before the
	 * runnable runs posts nothing.
	 */
	protected void load() {
		if (isRefresh()) {
			getSwipeRefreshLayout().post(new Runnable() {
				@Override
				public void run() {
					getSwipeRefreshLayout().setRefreshing(true);
					onRefresh();
				}
			});
			setRefresh(false);
		}
	}

	/**
	 * Requests the first page: start id "0" when logged in, "0" as the last argument otherwise.
	 * Without saved coordinates the defaults give "0.0" for both. Longitude is passed before
	 * latitude.
	 */
	@Override
	public void onRefresh() {
		if (App.getInstance().getUserService().isLogin()) {
			App.getInstance()
					.getService("Member_Service",
							MemberService.class)
					.asyncLoadAllMemberInfo("0", getType(), "1");
		} else {
			SharedPreferences sphar = App.getInstance().getSharedPreferences(
					"user_info", Activity.MODE_PRIVATE);
			float Latitude = sphar.getFloat("Latitude", 0);
			float Longitude = sphar.getFloat("Longitude", 0);
			App.getInstance()
					.getService("Member_Service",
							MemberService.class)
					.asyncGetNearmerfriList(String.valueOf(Longitude),
							String.valueOf(Latitude), 1, getType(), "0");
		}

	}
	/**
	 * 附近采购需求
	 */
	public class NearequirementAdapter extends BaseAdapter {
		/**
		 * May return null; getCount and getItem treat null as an empty list.
		 */
		private List<MemberModel> getItems() {
			return getDataSource();
		}

		@Override
		public int getCount() {
			return (getItems() != null ? getItems().size() : 0);
		}

		@Override
		public Object getItem(int position) {
			return (getItems() != null ? getItems().get(position) : null);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Item item = null;

			// View-holder reuse: a new row is inflated only when there is no recycled view, and
			// its holder lives in the plain tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						com.selvirel.carmayor.R.layout.distributor_member_item, null);
				item = new Item();
				item.ivIcon = (ImageView) convertView.findViewById(R.id.image);
				item.tvTitle = (TextView) convertView
						.findViewById(R.id.txtName);
				item.tvContent = (TextView) convertView
						.findViewById(com.selvirel.carmayor.R.id.txtContent);
				item.tvDistance = (TextView) convertView
						.findViewById(R.id.txtDistance);

				convertView.setTag(item);
			} else {
				item = (Item) convertView.getTag();
			}

			MemberModel data = (MemberModel) getItem(position);
			App.getInstance()
					.getImageLoaderService()
					.load(item.ivIcon, data.mAvatar,
							App.getInstance().mAvatarLoadingBitmap,
							App.getInstance().mAvatarLoadFailBitmap);
			item.tvTitle.setText(data.mNickName);
			item.tvContent.setText(data.mBrandName);
			item.tvDistance.setText(CaculateUtil.calculateDistance
					(data.mLongtitude, data.mLatitude));
			// The model goes under tag_data, apart from the holder, so onItemClick can read it
			// from the tapped row.
			convertView.setTag(com.selvirel.carmayor.R.id.tag_data, data);
			return convertView;
		}

		class Item {
			ImageView ivIcon;
			TextView tvTitle;
			TextView tvDistance;
			TextView tvContent;
		}
	}

	@Override
	public void onLoad() {
		// Paging reads this tab's getDataSource(). With a null or empty list, nothing is requested.
		List<MemberModel> list = getDataSource();
		if (list != null && list.size() > 0) {
			// Paging continues after the last shown member: its mUserID becomes the start id,
			// where the first page uses "0".
			String startid = list.get(list.size() - 1).mUserID;
			if (App.getInstance().getUserService().isLogin()) {
				App.getInstance()
						.getService("Member_Service",
								MemberService.class)
						.asyncLoadAllMemberInfo(startid, getType(), "1");
			} else {
				SharedPreferences sphar = App.getInstance()
						.getSharedPreferences("user_info", Activity.MODE_PRIVATE);
				float Latitude = sphar.getFloat("Latitude", 0);
				float Longitude = sphar.getFloat("Longitude", 0);
				App.getInstance()
						.getService("Member_Service",
								MemberService.class)
						.asyncGetNearmerfriList(String.valueOf(Longitude),
								String.valueOf(Latitude), 1, getType(), startid);
			}
		}

	}

	/**
	 * Clears both the refresh spinner and the footer's loading state; the null check covers calls
	 * made before init() has found the layout.
	 */
	protected void closeLoading() {
		if (mSwipeLayout != null) {
			mSwipeLayout.setRefreshing(false);
			mSwipeLayout.setLoadingMore(false);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Without login the toast always shows, but App.isFirst lets only the first such tap open
		// LoginFragment.
		if (App.getInstance().getUserService().isLogin()) {
			// the plain tag holds the view holder; the model is stored under tag_data
			MemberModel model = (MemberModel) view.getTag(com.selvirel.carmayor.R.id.tag_data);
			// Kept so the reply can be matched by identity in propertyChange.
			mChatModel = model;
			App.getInstance()
					.getService("Near_Service", NearService.class)
					.asyncIsChat(model);
		} else {
			T.showLong(getActivity(), "请先登录！");
			if (App.isFirst) {
				jumpTo(new LoginFragment());
				App.isFirst = false;
			}

		}

	}
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// The base class sees every event before this class does.
		super.propertyChange(evt);
		if ("Pro_IsChat".equalsIgnoreCase(evt.getPropertyName())) {
			// Every tab hears NearService's reply (and the map's via MemberService); only the tab
			// whose row was tapped opens the profile.
			if (evt.getSource() instanceof NearService && evt.getNewValue() == mChatModel) {
				jumpTo(MemberInfoFragment.newInstance(mChatModel.mUserID));
			}
		} else if ("Pro_Fail".equalsIgnoreCase(evt.getPropertyName())) {
			closeLoading();
			T.showShort(getActivity(), (String) evt.getNewValue());
		} else if ("Pro_TokenTimeout".equalsIgnoreCase(evt
				.getPropertyName())) {
			// Shares the App.isFirst gate with onItemClick, so after the first jump to login,
			// later timeouts neither toast nor stop the spinners.
			if (App.isFirst) {
				T.showShort(getActivity(), (String) evt.getNewValue());
				jumpTo(new LoginFragment());
				closeLoading();
				App.isFirst = false;
			}

		} else if ("Pro_DataError"
				.equalsIgnoreCase(evt.getPropertyName())) {
			T.showShort(getActivity(), (String) evt.getNewValue());
			closeLoading();
		} else if ("Pro_Error".equalsIgnoreCase(evt.getPropertyName())) {
			T.showLong(getActivity(), "数据错误！");
			closeLoading();
		} else if ("Pro_ParamsError".equalsIgnoreCase(evt
				.getPropertyName())) {
			T.showLong(getActivity(), "参数错误！");
			closeLoading();
		}
	}
	/**
	 * The list for this tab, also used by onLoad to find the last member; null or empty means
	 * nothing to page from.
	 */
	protected abstract List<MemberModel> getDataSource();

	/**
	 * Type code sent with every page request from this fragment.
	 */
	protected abstract int getType();
}
