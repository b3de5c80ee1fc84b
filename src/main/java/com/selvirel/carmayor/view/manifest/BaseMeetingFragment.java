/*
 * Shows a pull-to-refresh list of manifest entries read from a cache that subclasses name. The
 * manifest service fills that cache and answers requests with property-change events. Subclasses
 * react to their own success event. This class handles the error events by stopping the spinners
 * and showing a message. The adapter keeps no copy of the data, so notifyDataSetChanged after the
 * cache changes is enough to redraw. Clicking a row opens its detail and marks the list stale so
 * the next load call fetches again.
 */
package com.selvirel.carmayor.view.manifest;

import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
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
import com.selvirel.carmayor.model.ManifestModel;
import com.selvirel.carmayor.model.OrderModel;
import com.selvirel.carmayor.model.ProductModel;
import com.selvirel.carmayor.service.ManifestService;
import com.selvirel.carmayor.util.T;
import com.selvirel.carmayor.view.BaseFragment;
import com.selvirel.carmayor.view.LoginFragment;
import com.selvirel.carmayor.view.custom.SwipeRefreshLayoutEx;
import com.selvirel.carmayorb.R;

import java.beans.PropertyChangeEvent;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A list screen of manifests. Subclasses give the type code sent with each request and the cached
 * list the adapter reads. Pull-to-refresh asks for the first page with start id "0". Load-more
 * passes the last cached item's bookId.
 */
public abstract class BaseMeetingFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        SwipeRefreshLayoutEx.OnLoadListener, AdapterView.OnItemClickListener, Refreshable {

    private ListView mListView;
    private BaseAdapter mAdapter;
    private SwipeRefreshLayoutEx mSwipeLayout;
    protected View mProgressContainer;
    private static boolean mBoolean = false;
    /**
     * Starts true so the first load call fetches. load clears it, and an item click sets it again.
     */
    private boolean mRefresh = true;

    @Override
    protected int getLayoutID() {
        return R.layout.swipe_refresh_list_content;
    }

    @Override
    protected void init() {
        super.init();

        mListView = (ListView) mRootView.findViewById(R.id.listView);
        // Created once here. Subclasses may override createAdapter, and getAdapter returns this
        // same instance.
        mListView.setAdapter(mAdapter = createAdapter());
        mListView.setOnItemClickListener(this);

        mSwipeLayout = (SwipeRefreshLayoutEx) mRootView.findViewById(R.id.swipe_refresh);
        mSwipeLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_green_light,
                android.R.color.holo_blue_bright, android.R.color.holo_orange_light);
        mSwipeLayout.setFooterView(getActivity(), mListView, R.layout.listview_footer);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setOnLoadListener(this);

    }

    @Override
    protected void registerListener() {
        // Paired with the removal in onDestroyView. Without that removal the service would keep
        // calling propertyChange on a fragment whose view is gone.
        App.getInstance().getService("Manifest_Service").addPropertyChangeListener(this);
    }

    @Override
    public void onDestroyView() {
        App.getInstance().getService("Manifest_Service").removePropertyChangeListener(this);
        super.onDestroyView();
    }

    @Override
    public void setRefresh(boolean refresh) {
        mRefresh = refresh;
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

    protected BaseAdapter createAdapter() {
        return new BaseMeetingFragmentAdapter();
    }

    protected BaseAdapter getAdapter() {
        return mAdapter;
    }

    protected abstract int getType();

    public void refreshList() {
        load();
    }

    protected void load() {

        // Fetches only while the flag is set. The flag is cleared right after posting, before the
        // posted run executes, so repeated calls do nothing until setRefresh(true).
        if (isRefresh()) {
            // Posted to the layout's message queue so the spinner starts and the request goes out
            // after the current pass rather than inside it.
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

    @Override
    public void refresh() {
        super.refresh();
        // Sends the same first-page request as onRefresh but leaves the spinner state untouched.
        App.getInstance().getService("Manifest_Service", ManifestService.class)
                .asyncGetManifestList("0", String.valueOf(getType()));
    }

    @Override
    public void onRefresh() {
        // The type goes out as a string; for example, getType() returning 1 sends "1".
        App.getInstance().getService("Manifest_Service", ManifestService.class)
                .asyncGetManifestList("0", String.valueOf(getType()));
    }

    @Override
    public void onLoad() {
        List<ManifestModel> manifestModels = getDataSource();

        if (manifestModels != null && manifestModels.size() > 0) {
            // This bookId is the paging cursor. An empty or null cache sends no request.
            String lastStartId = manifestModels.get(manifestModels.size() - 1).bookId;
            App.getInstance().getService("Manifest_Service", ManifestService.class)
                    .asyncGetManifestList(lastStartId, String.valueOf(getType()));
        }

    }

    protected abstract List<ManifestModel> getDataSource();

    protected void closeLoading() {
        // The null check covers events that arrive before init has found the layout. Both the pull
        // spinner and the load-more footer are stopped.
        if (mSwipeLayout != null) {
            mSwipeLayout.setRefreshing(false);
            mSwipeLayout.setLoadingMore(false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getView stores the model under tag_meeting only for rows that had a model, so clicks on
        // other rows do nothing.
        if (view.getTag(com.selvirel.carmayor.R.id.tag_meeting) != null
                && view.getTag(com.selvirel.carmayor.R.id.tag_meeting) instanceof ManifestModel) {
            ManifestModel clickManifestModel = (ManifestModel) view.getTag(com.selvirel.carmayor.R.id.tag_meeting);
            String orderModelId = clickManifestModel.mDistributorOrderModel.mOrderModel.mOrderModelId;
            // Reads bookId, the order model id, the state and the distributor id through the
            // nested distributor-order and order models, which must be non-null.
            jumpTo(MeetingDetailFragment.newInstance(clickManifestModel.bookId, orderModelId,
                    clickManifestModel.mDistributorOrderModel.mOrderModel.mState, clickManifestModel.mDistributorOrderModel.mDistributorID));
            // After coming back from the detail, the next load call fetches the list again.
            setRefresh(true);
        }
    }

    /**
     * Every call reads the subclass's cached list again, so counts and items always match the
     * cache. A null cache counts as 0.
     */
    public class BaseMeetingFragmentAdapter extends BaseAdapter {

        private List<ManifestModel> getItems() {
            return getDataSource();
        }

        @Override
        public int getCount() {
            return getItems() != null ? getItems().size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return getItems() != null ? getItems().get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, so ids are not stable when the list reloads.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final Item item;
            // Holder pattern: a first inflation stores the holder in the row's default tag, and a
            // recycled row reuses it. The model goes under the separate tag_meeting key.
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(com.selvirel.carmayor.R.layout.base_product_item, null);
                item = new Item();
                item.imgMeetingProduct = (ImageView) view.findViewById(R.id.image);
                item.txtProductName = (TextView) view.findViewById(R.id.txtProductName);
                item.txtIntention = (TextView) view.findViewById(com.selvirel.carmayor.R.id.txtPrice);
                item.txtMeetingTime = (TextView) view.findViewById(com.selvirel.carmayor.R.id.txtMeetingTime);
                item.deparam1 = (TextView) view.findViewById(com.selvirel.carmayor.R.id.deparam1);
                item.deparam2 = (TextView) view.findViewById(com.selvirel.carmayor.R.id.deparam2);
                item.deparam3 = (TextView) view.findViewById(com.selvirel.carmayor.R.id.deparam3);
                item.deparam4 = (TextView) view.findViewById(com.selvirel.carmayor.R.id.deparam4);
                view.setTag(item);
            } else
                item = (Item) view.getTag();

            ManifestModel manifestModel = (ManifestModel) getItem(i);
            if (manifestModel != null) {

                OrderModel model = manifestModel.mDistributorOrderModel.mOrderModel;

                // A null or empty image path shows the placeholder. Any other path is handed to
                // the image loader for this view.
                if (TextUtils.isEmpty(model.mProductModel.mImage)) {
                    item.imgMeetingProduct.setImageResource(R.drawable.empty_photo);
                } else {
                    App.getInstance().getImageLoaderService()
                            .load(item.imgMeetingProduct, model.mProductModel.mImage);
                }

                item.txtProductName.setText(model.mProductModel.mProductName);
                // parseDouble throws on a null or non-numeric mIntention. Example: "1234567.5" is
                // shown as "1,234,567.50" after the prefix character.
                item.txtIntention.setText("\uffe5" + new DecimalFormat("###,###,##0.00").format(Double.parseDouble(model.mProductModel.mIntention)));
                item.txtMeetingTime.setText(manifestModel.meetingTime);

                List<ProductModel.Deparam> listDeparams = new ArrayList<>();
                listDeparams = model.mProductModel.mDeparam;
                // Cleared first because a recycled row may still show parameters from an item that
                // had more of them.
                item.deparam1.setText("");
                item.deparam2.setText("");
                item.deparam3.setText("");
                item.deparam4.setText("");
                // Only the first four parameters are shown. With six entries, deparam1 to deparam4
                // are filled and entries 4 and 5 are looped over but ignored.
                for (int j = 0; j < listDeparams.size(); j++) {
                    ProductModel.Deparam deparam = model.mProductModel.mDeparam.get(j);
                    if (j == 0) {
                        item.deparam1.setText(deparam.mDeparamName + ":" + deparam.mDeparamValue);
                    } else if (j == 1) {
                        item.deparam2.setText(deparam.mDeparamName + ":" + deparam.mDeparamValue);
                    } else if (j == 2) {
                        item.deparam3.setText(deparam.mDeparamName + ":" + deparam.mDeparamValue);
                    } else if (j == 3) {
                        item.deparam4.setText(deparam.mDeparamName + ":" + deparam.mDeparamValue);
                    }
                }
                // onItemClick reads this to find which manifest was tapped.
                view.setTag(com.selvirel.carmayor.R.id.tag_meeting, manifestModel);
            }
            return view;
        }
    }

    /**
     * Holds one row's views. It is stored in the row's default tag so recycled rows skip the
     * findViewById calls.
     */
    class Item {
        ImageView imgMeetingProduct;
        TextView txtProductName;
        TextView txtIntention;
        TextView txtMeetingTime;
        TextView deparam1;
        TextView deparam2;
        TextView deparam3;
        TextView deparam4;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        super.propertyChange(evt);
        // Each error event closes the spinners and shows a message. Only Pro_Fail also redraws the
        // list.
        if ("Pro_Fail".equalsIgnoreCase(evt.getPropertyName())) {
            mAdapter.notifyDataSetChanged();
            closeLoading();
            T.showLong(getActivity(), R.string.server_error);
        } else if ("Pro_DataError".equalsIgnoreCase(evt.getPropertyName())) {
            T.showLong(getActivity(), R.string.pro_data_error);
            closeLoading();
        } else if ("Pro_TokenTimeout".equalsIgnoreCase(evt.getPropertyName())
                || "LoginAnother".equalsIgnoreCase(evt.getPropertyName())) {
            // Only an event that arrives while App.isFirst is true shows the message and opens
            // login. The flag is then cleared, so later timeouts only close the spinners.
            if (App.isFirst) {
                // The event's new value is cast to a String message, so any other type throws
                // here.
                T.showShort(getActivity(), (String) evt.getNewValue());
                jumpTo(new LoginFragment());
                App.isFirst = false;
            }
            closeLoading();
        } else if ("Pro_Error".equalsIgnoreCase(evt.getPropertyName())) {
            T.showLong(getActivity(), R.string.server_error);
            closeLoading();
        } else if ("Pro_ParamsError".equalsIgnoreCase(evt.getPropertyName())) {
            T.showLong(getActivity(), (String) evt.getNewValue());
            closeLoading();
        }
    }
}
