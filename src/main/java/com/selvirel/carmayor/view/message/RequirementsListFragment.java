/*
 * Shows the requirement list from GetPublicMesService, with pull-to-refresh, load-more and a tap
 * that opens RequireMentsDetail. Results and errors arrive as PropertyChangeEvents on listeners
 * added in registerListener and removed in onDestroyView. A "Public_Mes_Demand" event replaces
 * mReqproModels and rebuilds mData, the row maps behind the SimpleAdapter, so row positions match
 * model indices. Refresh requests start from id "0", while onLoad starts from the last cached
 * requirement id. MyViewBinder loads row images and lets the adapter bind the text columns.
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
import com.selvirel.carmayor.view.LoginFragment;
import com.selvirel.carmayor.view.custom.SwipeRefreshLayoutEx;
import com.selvirel.carmayorb.R;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 需求列表
 *
 * @see com.selvirel.carmayor.view.BaseFragment
 */

public class RequirementsListFragment extends BaseFragment
        implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, SwipeRefreshLayoutEx.OnLoadListener {
    private ListView mListView;
    private SwipeRefreshLayoutEx mSwipeLayout;
    private SimpleAdapter adapter;
    /**
     * One map per row, keyed "title", "date", "content", "num" and "img" to match the adapter's
     * from array.
     */
    private List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
    /**
     * Kept in the same order as mData, so onItemClick can use the row position as an index here.
     */
    private List<ReqproModel> mReqproModels = new ArrayList<ReqproModel>();

    @Override
    protected void init() {
        // Base setup runs before any view is looked up.
        super.init();
        mListView = (ListView) findViewById(R.id.listView);
        mListView.setOnItemClickListener(this);
        mSwipeLayout = (SwipeRefreshLayoutEx) findViewById(R.id.swipe_refresh);
        mSwipeLayout.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_green_light, android.R.color.holo_blue_bright,
                android.R.color.holo_orange_light);
        // The footer view is what the layout shows while a load-more request is running.
        mSwipeLayout.setFooterView(getActivity(), mListView, R.layout.listview_footer);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setOnLoadListener(this);
        // Keys pair with the view ids by position; for example, the fourth key "num" fills txtNum
        // and "img" goes to requir_img.
        String[] from = new String[]{"title", "date", "content", "num", "img"};
        adapter = new SimpleAdapter(App.getInstance().getContext(), mData, R.layout.message_requirements_item, from, new int[]{R.id.txtTitle, R.id.txt_date, com.selvirel.carmayor.R.id.txtContent, com.selvirel.carmayor.R.id.txtNum, R.id.requir_img});
        adapter.setViewBinder(new MyViewBinder());
        mListView.setAdapter(adapter);
    }

    @Override
    protected void registerListener() {
        //获取需求信息
        App.getInstance().getService("GetPublicMes_Service", GetPublicMesService.class).addPropertyChangeListener(this);
        App.getInstance().getService("PublicMes_Service", PublicMesService.class).addPropertyChangeListener(this);
        super.registerListener();
    }

    @Override
    protected int getLayoutID() {
        return R.layout.swipe_refresh_list_content;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Property names are compared ignoring case.
        if (evt.getPropertyName().equalsIgnoreCase("Public_Mes_Demand")) {
            // Unchecked cast: the new value is taken to be a List<ReqproModel>, and it replaces
            // the list used by onItemClick.
            mReqproModels = (List<ReqproModel>) evt.getNewValue();
            handleRequirement(mReqproModels);
            closeLoading();
        } else if (evt.getPropertyName().equalsIgnoreCase("Public_Mes")) {
            // A "Public_Mes" event starts a fresh fetch from "0", "0", whose result comes back as
            // "Public_Mes_Demand".
            App.getInstance().getService("GetPublicMes_Service", GetPublicMesService.class).asyncGetPublicMes("0", "0");
        } else if ("Pro_Fail".equalsIgnoreCase(evt.getPropertyName()) || "Other_Error".equalsIgnoreCase(evt.getPropertyName())) {
            // For these failures the event's new value carries the message String to show.
            T.showShort(RequirementsListFragment.this.getActivity(), (String) evt.getNewValue());
            closeLoading();
        } else if ("Pro_Error".equalsIgnoreCase(evt.getPropertyName())) {
            T.showShort(getActivity(), R.string.server_error);
            closeLoading();
        } else if ("Pro_TokenTimeout".equalsIgnoreCase(evt.getPropertyName())) {
            closeLoading();
            // token超时，重新登录，只处理一次
            if (App.isFirst) {
                this.jumpTo(new LoginFragment());
                App.isFirst = false;
            }
        } else if ("Pro_ParamsError".equalsIgnoreCase(evt.getPropertyName())) {
            T.showShort(RequirementsListFragment.this.getActivity(), (String) evt.getNewValue());
            closeLoading();
        } else if ("Pro_DataError".equalsIgnoreCase(evt.getPropertyName())) {
            T.showShort(RequirementsListFragment.this.getActivity(), (String) evt.getNewValue());
            closeLoading();
        }
        // The base handler receives every event, whether matched above or not.
        super.propertyChange(evt);
    }

    /**
     * Clears and rebuilds every row from data, so the list shows exactly this batch in the same
     * order as mReqproModels.
     */
    private void handleRequirement(List<ReqproModel> data) {
        mData.clear();
        for (ReqproModel model : data) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("title", model.mTitle);
            String time = model.mCreatetime;
            // Keeps the text before the first space; a value with no space makes indexOf return
            // -1, and substring then throws StringIndexOutOfBoundsException.
            time = time.substring(0, time.indexOf(" "));
            item.put("date", time);
            item.put("content", model.mContent);
            // "num" shows mSharetimes.
            item.put("num", model.mSharetimes);
            item.put("img", model.mIurl);
            mData.add(item);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoad() {
        @SuppressWarnings("unchecked")
        List<ReqproModel> requirements = (List<ReqproModel>) App.getInstance().getService("DataCache_Service", DataCacheService.class).get("PublicMes_Demand");
        if (requirements != null && requirements.size() > 0) {
            // The last cached item's mReqproid becomes the start id for the next page; with no
            // cache or an empty one, no request is sent.
            String startid = requirements.get(requirements.size() - 1).mReqproid;
            App.getInstance().getService("GetPublicMes_Service", GetPublicMesService.class).asyncGetPublicMes(startid, "0");
        }
    }

    @Override
    public void onRefresh() {
        // "0", "0" asks for the list from the start, the same request that refresh() and a
        // "Public_Mes" event send.
        App.getInstance().getService("GetPublicMes_Service", GetPublicMesService.class).asyncGetPublicMes("0", "0");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mReqproModels != null) {
            Bundle args = new Bundle();
            // These bundle keys are the ones RequireMentsDetail reads in init and onClick.
            args.putString("id", mReqproModels.get(position).mReqproid);
            args.putString("title", mReqproModels.get(position).mTitle);
            String time = mReqproModels.get(position).mCreatetime;
            // Same date trimming as in handleRequirement, under the same need for a space.
            time = time.substring(0, time.indexOf(" "));
            args.putString("time", time);
            args.putString("content", mReqproModels.get(position).mContent);
            args.putString("url", mReqproModels.get(position).mIurl);
            jumpTo(RequireMentsDetail.newInstance(args));
        }
    }

    @Override
    public void onDestroyView() {
        // Removing the listeners here stops the services from calling back into a fragment whose
        // views are gone.
        App.getInstance().getService("GetPublicMes_Service", GetPublicMesService.class).removePropertyChangeListener(this);
        App.getInstance().getService("PublicMes_Service", PublicMesService.class).removePropertyChangeListener(this);
        super.onDestroyView();
    }

    /**
     * Resets both the refresh and the load-more indicators; the null check covers calls that
     * arrive before init has found the layout.
     */
    protected void closeLoading() {
        if (mSwipeLayout != null) {
            mSwipeLayout.setRefreshing(false);
            mSwipeLayout.setLoadingMore(false);
        }
    }

    @Override
    public void refresh() {
        System.err.println("需求");
        App.getInstance().getService("GetPublicMes_Service", GetPublicMesService.class).asyncGetPublicMes("0", "0");
        super.refresh();
    }

    /**
     * Returns true only for the requir_img ImageView, taking over its binding, and returns false
     * so SimpleAdapter binds the text views itself.
     */
    class MyViewBinder implements SimpleAdapter.ViewBinder {

        @Override
        public boolean setViewValue(View view, Object data,
                                    String textRepresentation) {

            if (view instanceof ImageView && R.id.requir_img == view.getId()) {
                ImageView imageView = (ImageView) view;
                String imgUrl = (String) data;
                // TextUtils.isEmpty is true for both null and "", so rows without a URL get the
                // empty_photo placeholder instead of keeping a recycled row's image.
                if (!TextUtils.isEmpty(imgUrl)) {
                    App.getInstance().getImageLoaderService().load(view, imgUrl);
                } else {
                    imageView.setImageResource(R.drawable.empty_photo);
                }
                return true;
            }

            return false;
        }

    }
}
