/*
 * Lists nearby distributors in a pull-to-refresh list with a load-more footer. A pull, or load(),
 * asks the member service for the first page. A logged-in user gets a member request; a guest gets
 * a location-based request built from coordinates saved in preferences. The footer asks for the
 * next page, starting from the last cached distributor. The adapter reads the list from the data
 * cache under "NearDistributorList" on every call, so a "Near_Distributor_List" event only has to
 * redraw it and stop both spinners. Tapping a row opens that distributor's products for logged-in
 * users.
 */
package com.selvirel.carmayor.view.near;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selvirel.carmayor.App;
import com.selvirel.carmayor.model.DistributorModel;
import com.selvirel.carmayor.service.DataCacheService;
import com.selvirel.carmayor.service.MemberService;
import com.selvirel.carmayor.util.CaculateUtil;
import com.selvirel.carmayor.util.T;
import com.selvirel.carmayor.view.BaseFragment;
import com.selvirel.carmayor.view.LoginFragment;
import com.selvirel.carmayor.view.custom.SwipeRefreshLayoutEx;
import com.selvirel.carmayorb.R;

import java.beans.PropertyChangeEvent;
import java.util.List;

public class NearDistributorFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener,
		SwipeRefreshLayoutEx.OnLoadListener {

	private ListView mListView;
	private DistributorListAdapter mAdapter;
	private SwipeRefreshLayoutEx mSwipeLayout;

	private final double EARTH_RADIUS = 6378137.0;

	/**
	 * Unqualified ids come from the imported com.selvirel.carmayorb.R. Ids written as
	 * com.selvirel.carmayor.R come from the other resource class, and the two are mixed within the
	 * same views.
	 */
	@Override
	protected int getLayoutID() {
		return R.layout.swipe_refresh_list_content;
	}

	@Override
	protected void init() {
		super.init();
		mListView = (ListView) findViewById(R.id.listView);
		mListView.setAdapter(mAdapter = new DistributorListAdapter());
		mListView.setOnItemClickListener(this);

		mSwipeLayout = (SwipeRefreshLayoutEx) findViewById(R.id.swipe_refresh);
		mSwipeLayout.setColorSchemeResources(android.R.color.holo_red_light,
				android.R.color.holo_green_light,
				android.R.color.holo_blue_bright,
				android.R.color.holo_orange_light);
		// The footer row is attached by SwipeRefreshLayoutEx. This fragment serves as both
		// listeners: onRefresh handles a pull and onLoad handles the footer.
		mSwipeLayout.setFooterView(getActivity(), mListView,
				R.layout.listview_footer);
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setOnLoadListener(this);
	}

	@Override
	protected void registerListener() {
		App.getInstance().getMemberService().addPropertyChangeListener(this);
	}

	/**
	 * Removes the listener added in registerListener, so the member service stops calling into
	 * this fragment once its views are gone.
	 */
	@Override
	public void onDestroyView() {
		App.getInstance().getMemberService()
				.removePropertyChangeListener(this);
		super.onDestroyView();
	}

	protected SwipeRefreshLayoutEx getSwipeRefreshLayout() {
		return mSwipeLayout;
	}

	/**
	 * Runs the base handling first, then matches names ignoring case. "Pro_DataError" and
	 * "Pro_Error" show the same data-error text. A token timeout is acted on only while
	 * App.isFirst is set. It then shows the event's message, opens the login screen and clears the
	 * flag, so later timeouts do nothing here.
	 */
	@Override
	public void propertyChange(final PropertyChangeEvent event) {
		super.propertyChange(event);
		if ("Near_Distributor_List".equalsIgnoreCase(event
				.getPropertyName())) {
			mAdapter.notifyDataSetChanged();
			closeLoading();
		} else if ("Pro_ParamsError".equalsIgnoreCase(event
				.getPropertyName())) {
			T.showLong(getActivity(), R.string.server_error);
			closeLoading();
		} else if ("Pro_Fail".equalsIgnoreCase(event
				.getPropertyName())) {
			T.showLong(getActivity(), R.string.server_error);
			closeLoading();
		} else if ("Pro_TokenTimeout".equalsIgnoreCase(event
				.getPropertyName())) {// 令牌过期
			if (App.isFirst) {
				T.showShort(getActivity(), (String) event.getNewValue());
				jumpTo(new LoginFragment());
				closeLoading();
				App.isFirst = false;
			}
		} else if ("Pro_DataError".equalsIgnoreCase(event
				.getPropertyName())) {// 数据错误
			T.showLong(getActivity(), "数据错误！");
			closeLoading();
		} else if ("Pro_Error".equalsIgnoreCase(event
				.getPropertyName())) {// 服务器错误
			T.showLong(getActivity(), "数据错误！");
			closeLoading();
		}
	}

	/**
	 * Always requests from the start, passing "0" as the start id. A guest's request sends the
	 * longitude and then the latitude saved in the "user_info" preferences, each 0.0 when never
	 * saved. For example, 116.4f is sent as "116.4".
	 */
	@Override
	public void onRefresh() {
		if (App.getInstance().getUserService().isLogin()) {
			App.getInstance().getService("Member_Service", MemberService.class)
					.asyncLoadAllMemberInfo("0", 4, "0");
		} else {
			final SharedPreferences sp = App
					.getInstance()
					.getSharedPreferences("user_info", Context.MODE_PRIVATE);
			float latitude = sp.getFloat("Latitude", 0.0f);
			float longitude = sp.getFloat("Longitude", 0.0f);
			App.getInstance().getService("Member_Service", MemberService.class)
					.asyncGetNearmerfriList(String.valueOf(longitude),
							String.valueOf(latitude), 0, 4, "0");
		}
	}

	/**
	 * Pages from the last cached distributor. If the cached ids end with "57", "57" goes where
	 * onRefresh passes "0": the first argument for a logged-in user, the last one for a guest. A
	 * null or empty cache sends no request.
	 */
	@Override
	public void onLoad() {
		List<DistributorModel> distributors = (List<DistributorModel>) App
				.getInstance().getService("DataCache_Service",DataCacheService.class)
				.get("NearDistributorList");
		if (distributors != null && distributors.size() > 0) {
			String lastStartId = distributors.get(distributors.size() - 1).mDistributorID;
			if (App.getInstance().getUserService().isLogin()) {
				App.getInstance().getService("Member_Service", MemberService.class)
					.asyncLoadAllMemberInfo(lastStartId, 4, "0");
			}else{
				final SharedPreferences sp = App
						.getInstance()
						.getSharedPreferences("user_info", Context.MODE_PRIVATE);
				float longtiude = sp.getFloat("Longitude",0.0f);
				float latiude = sp.getFloat("Latitude", 0.0f);
				App.getInstance().getService("Member_Service", MemberService.class)
					.asyncGetNearmerfriList(String.valueOf(longtiude), String.valueOf(latiude), 
							0, 4, lastStartId);
			}
		}
	}

	/**
	 * Clears both the pull spinner and the footer's loading state, because any response may end
	 * either kind of request. The null check covers calls made before init has found the layout.
	 */
	protected void closeLoading() {
		if (mSwipeLayout != null) {
			mSwipeLayout.setRefreshing(false);
			mSwipeLayout.setLoadingMore(false);
		}
	}

	/**
	 * Posting delays this until the layout is attached. It then shows the spinner and starts the
	 * same request a pull would.
	 */
	protected void load() {
		getSwipeRefreshLayout().post(new Runnable() {
			@Override
			public void run() {
				getSwipeRefreshLayout().setRefreshing(true);
				onRefresh();
			}
		});
	}

	/**
	 * Reads the model from the tag_data tag that getView sets on each row, not from the position.
	 * Guests get a toast on every tap, but the login screen opens only while App.isFirst is set,
	 * and this clears it.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (App.getInstance().getUserService().isLogin()) {
			DistributorModel clickModel = (DistributorModel) view
					.getTag(com.selvirel.carmayor.R.id.tag_data);
			jumpTo(ProductListFragment.newInstance(clickModel.mDistributorID));
		} else {
			T.showLong(getActivity(), "请先登录！");
			if (App.isFirst) {
				jumpTo(new LoginFragment());
				App.isFirst = false;
			}
		}
	}

	/**
	 * Keeps no list of its own. getItems fetches the cached list on every call, so counts and rows
	 * follow whatever the cache holds, and a missing list shows as zero rows.
	 */
	private class DistributorListAdapter extends BaseAdapter {
		LayoutInflater mInflater;

		DistributorListAdapter() {
			mInflater = getActivity().getLayoutInflater();
		}

		public List<DistributorModel> getItems() {
			return (List<DistributorModel>) App
					.getInstance()
					.getService("DataCache_Service", DataCacheService.class)
					.get("NearDistributorList");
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

		class Item {
			ImageView ivIcon;
			TextView tvTitle;
			TextView tvContent;
			TextView tvDistance;
			LinearLayout layout;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses rows. A new row is inflated once, and its child views are kept in an Item
			// stored as the plain view tag; recycled rows get the Item back from that tag.
			Item item;
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						com.selvirel.carmayor.R.layout.distributor_member_item,
						null);
				item = new Item();
				item.ivIcon = (ImageView) convertView.findViewById(R.id.image);
				item.tvTitle = (TextView) convertView
						.findViewById(R.id.txtName);
				item.tvContent = (TextView) convertView
						.findViewById(com.selvirel.carmayor.R.id.txtContent);
				item.tvDistance = (TextView) convertView
						.findViewById(R.id.txtDistance);
				item.layout = (LinearLayout) convertView
						.findViewById(com.selvirel.carmayor.R.id.itemContainer);
				convertView.setTag(item);
			} else {
				item = (Item) convertView.getTag();
			}
			DistributorModel model = (DistributorModel) getItem(position);
			// An empty url shows the placeholder drawable instead of starting a load.
			if (TextUtils.isEmpty(model.mDistributorUrl)) {
				item.ivIcon.setImageResource(R.drawable.empty_photo);
			} else {
				App.getInstance().getImageLoaderService()
						.load(item.ivIcon, model.mDistributorUrl);
			}
			item.tvTitle.setText(model.mDistributorName);

			item.tvContent.setText(model.mBrandName);

			// The distance text comes from CaculateUtil, which is given longitude before latitude.
			item.tvDistance.setText(CaculateUtil.calculateDistance(model.mLongtitude, model.mLatitude));

			// A mDisrole of "1" gives a dark blue row with white text, and "0" gives a white row
			// with black and dark gray text. Any other value sets neither, so a recycled row keeps
			// the colors from its last use.
			if ("1".equals(model.mDisrole)) {
				item.layout.setBackgroundColor(getResources().getColor(
						com.selvirel.carmayor.R.color.dark_blue));
				item.tvTitle.setTextColor(getResources().getColor(
						R.color.white));
				item.tvContent.setTextColor(getResources().getColor(
						R.color.white));
				item.tvDistance.setTextColor(getResources().getColor(
						R.color.white));
			} else if ("0".equals(model.mDisrole)) {
				item.layout.setBackgroundColor(getResources().getColor(
						R.color.white));
				item.tvTitle.setTextColor(Color.parseColor("#000000"));
				item.tvContent.setTextColor(Color.parseColor("#3A3A3A"));
				item.tvDistance.setTextColor(Color.parseColor("#3A3A3A"));
			}
			// Stored under the tag_data key, apart from the Item holder tag, so onItemClick can
			// read the model from the clicked row.
			convertView.setTag(com.selvirel.carmayor.R.id.tag_data, model);
			return convertView;
		}

	}
}
