/*
 * Shows promotion records as a list with pull-to-refresh and load-more, and opens a detail screen
 * when a row is tapped. Refresh and load-more only send requests to the GetPublicMes service.
 * Results come back as property-change events, which replace mReqproModels, rebuild the rows in
 * mData and stop the spinners. Error events show a toast and also stop the spinners. Listeners are
 * added in registerListener and removed in onDestroyView. Row i is always built from model i, so a
 * tapped position can index mReqproModels directly.
 */
package com.selvirel.carmayor.view.message;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.selvirel.carmayor.App;
import com.selvirel.carmayor.model.ReqproModel;
import com.selvirel.carmayor.service.DataCacheService;
import com.selvirel.carmayor.service.GetPublicMesService;
import com.selvirel.carmayor.service.PublicMesService;
import com.selvirel.carmayor.util.T;
import com.selvirel.carmayor.view.BaseFragment;
import com.selvirel.carmayor.view.custom.SwipeRefreshLayoutEx;
import com.selvirel.carmayorb.R;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivitiesListFragment extends BaseFragment implements
		SwipeRefreshLayout.OnRefreshListener, SwipeRefreshLayoutEx.OnLoadListener,
		AdapterView.OnItemClickListener {

	private ListView mListView;
	private SwipeRefreshLayoutEx mSwipeLayout;
	/** 列表数据源 */
	private List<ReqproModel> mReqproModels = new ArrayList<ReqproModel>();
	/**
	 * Maps mData to row views; its ViewBinder takes over only the image field.
	 */
	private SimpleAdapter adapter;
	/**
	 * One map per model, in the same order as mReqproModels, keyed by "title", "date", "content",
	 * "num" and "img".
	 */
	List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();

	@Override
	protected int getLayoutID() {
		return R.layout.swipe_refresh_list_content;
	}

	@Override
	protected void init() {
		super.init();

		mListView = (ListView) findViewById(R.id.listView);
		mListView.setOnItemClickListener(this);
		mSwipeLayout = (SwipeRefreshLayoutEx) findViewById(R.id.swipe_refresh);
		mSwipeLayout.setColorSchemeResources(android.R.color.holo_red_light,
				android.R.color.holo_green_light,
				android.R.color.holo_blue_bright,
				android.R.color.holo_orange_light);
		// Attaches the footer layout to the list so the extended layout can show load-more
		// progress and call onLoad.
		mSwipeLayout.setFooterView(getActivity(), mListView,
				R.layout.listview_footer);
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setOnLoadListener(this);

		// Keys pair with the view IDs in the array below by position: title to txtTitle, date to
		// txt_date, content to txtContent, num to txtNum, img to requir_img.
		String[] from = { "title", "date", "content", "num", "img" };
		adapter = new SimpleAdapter(App.getInstance().getContext(), mData,
				R.layout.message_requirements_item, from, new int[] {
						R.id.txtTitle, R.id.txt_date,
						com.selvirel.carmayor.R.id.txtContent,
						com.selvirel.carmayor.R.id.txtNum, R.id.requir_img });
		// Needed because "img" holds a URL string, which SimpleAdapter's default binding cannot
		// put into an ImageView.
		adapter.setViewBinder(new MyViewBinder());
		mListView.setAdapter(adapter);

	}

	@Override
	protected void registerListener() {
		// Subscribes to two services: one delivers list results and errors, the other signals new
		// posts. The matching removals in onDestroyView stop events from reaching a destroyed
		// view.
		App.getInstance().getService("GetPublicMes_Service",
				GetPublicMesService.class).addPropertyChangeListener(this);
		App.getInstance().getService("PublicMes_Service", PublicMesService.class).addPropertyChangeListener(this);
		super.registerListener();
	}

	@Override
	public void onDestroyView() {
		App.getInstance().getService("GetPublicMes_Service",
				GetPublicMesService.class).removePropertyChangeListener(this);
		App.getInstance().getService("PublicMes_Service", PublicMesService.class).removePropertyChangeListener(this);
		super.onDestroyView();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Event names are compared ignoring case.
		if (evt.getPropertyName().equalsIgnoreCase("Public_Mes_Promotions")) {
			// The event value is the whole list and replaces the previous reference, so taps index
			// into the latest delivered list.
			mReqproModels = (List<ReqproModel>) evt.getNewValue();
			handleRequirement(mReqproModels);
			closeLoading();
		} else if (evt.getPropertyName().equalsIgnoreCase("Public_Mes")) {
			// A new post reloads the first page.
			App.getInstance().getService("GetPublicMes_Service", GetPublicMesService.class).asyncGetPublicMes("0", "1");
		} else if ("Pro_Fail".equalsIgnoreCase(evt.getPropertyName()) || "Other_Error".equalsIgnoreCase(evt.getPropertyName())) {
			T.showShort(getActivity(), (String) evt.getNewValue());
			closeLoading();
		} else if ("Pro_Error".equalsIgnoreCase(evt.getPropertyName())) {
			T.showShort(getActivity(), R.string.server_error);
			closeLoading();
		} else if ("Pro_TokenTimeout".equalsIgnoreCase(evt.getPropertyName())) {
			// A token timeout only stops the spinners and shows no toast here.
			closeLoading();
		} else if ("Pro_ParamsError".equalsIgnoreCase(evt.getPropertyName())) {
			T.showShort(getActivity(), (String) evt.getNewValue());
			closeLoading();
		} else if ("Pro_DataError".equalsIgnoreCase(evt.getPropertyName())) {
			T.showShort(getActivity(), (String) evt.getNewValue());
			closeLoading();
		}
		// Every event is also passed to the base class after local handling.
		super.propertyChange(evt);
	}

	// 加载更多
	@Override
	public void onLoad() {
		// Cursor paging: the request starts after the last cached record, so if that record's
		// mReqproid is "57" the call is asyncGetPublicMes("57", "1"). A null or empty cache sends
		// no request.
		List<ReqproModel> models = (List<ReqproModel>) App.getInstance()
				.getService("DataCache_Service", DataCacheService.class)
				.get("PublicMes_Promotions");
		if (models != null && models.size() > 0) {
			String startid = models.get(models.size() - 1).mReqproid;
			App.getInstance().getService("GetPublicMes_Service",
					GetPublicMesService.class).asyncGetPublicMes(startid, "1");
		}
	}

	// 下拉刷新
	@Override
	public void onRefresh() {
		// Uses the same "0" start as a new post and refresh(), so the first page is reloaded.
		App.getInstance()
				.getService("GetPublicMes_Service", GetPublicMesService.class)
				.asyncGetPublicMes("0", "1");
	}

	// 填充列表数据
	private void handleRequirement(List<ReqproModel> models) {
		// Cleared and refilled so the rows mirror exactly the last list delivered by an event.
		mData.clear();
		for (ReqproModel model : models) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("title", model.mTitle);
			String date = model.mCreatetime;
			// Keeps only the text before the first space, so "A B" becomes "A". A value with no
			// space gives indexOf -1, and substring then throws StringIndexOutOfBoundsException.
			date = date.substring(0, date.indexOf(" "));
			item.put("date", date);
			item.put("content", model.mContent);
			item.put("num", model.mSharetimes);
			item.put("img", model.mIurl);
			mData.add(item);
		}
		// Tells the ListView to redraw from the rebuilt mData.
		adapter.notifyDataSetChanged();
	}

	/**
	 * 刷新完成，停止刷新加载效果
	 */
	protected void closeLoading() {
		// Error events can arrive before init has set the layout, so a null layout is skipped.
		if (mSwipeLayout != null) {
			mSwipeLayout.setRefreshing(false);
			mSwipeLayout.setLoadingMore(false);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position indexes mReqproModels directly because handleRequirement builds row i from
		// model i.
		if (mReqproModels != null) {

			Bundle bundle = new Bundle();
			bundle.putString("id", mReqproModels.get(position).mReqproid);
			bundle.putString("title", mReqproModels.get(position).mTitle);
			String date = mReqproModels.get(position).mCreatetime;
			// Trimmed the same way as the list rows.
			date = date.substring(0, date.indexOf(" "));
			bundle.putString("time", date);
			bundle.putString("content", mReqproModels.get(position).mContent);
			bundle.putString("url", mReqproModels.get(position).mIurl);

			// The detail screen reads these bundle keys in init, and uses "id" again to build the
			// share URL.
			jumpTo(ActivitiesMentsDetail.newInstance(bundle));

		}
	}

	// 绑定数据
	class MyViewBinder implements SimpleAdapter.ViewBinder {
		@Override
		public boolean setViewValue(View view, Object data,
				String textRepresentation) {
			// Returning false leaves text views to SimpleAdapter's default binding; only the image
			// view is handled here.
			boolean isProcessed = false;

			if ((view instanceof ImageView)
					&& (R.id.requir_img == view.getId())) {

				ImageView imageView = (ImageView) view;
				// 图片加载为空的处理
				if (!TextUtils.isEmpty((String) data)) {
					// Loading goes through the app's image loader. A null or empty URL shows the
					// empty_photo placeholder instead, and TextUtils.isEmpty treats null as empty.
					App.getInstance().getImageLoaderService()
							.load(view, (String) data);
				} else {
					imageView.setImageResource(R.drawable.empty_photo);
				}
				isProcessed = true;
			}
			return isProcessed;
		}
	}

	@Override
	public void refresh() {
		System.err.println("活动");
		// Requests the first page, then runs the base refresh.
		App.getInstance()
				.getService("GetPublicMes_Service", GetPublicMesService.class)
				.asyncGetPublicMes("0", "1");
		super.refresh();
	}

}
