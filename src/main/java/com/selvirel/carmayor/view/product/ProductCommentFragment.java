/*
 * Lists a product's comments with pull-to-refresh and load-more paging. No list is held here: the
 * adapter reads it from the data cache under "ProductDetailCommentList" on every call. The product
 * service fills that cache and then fires a property change. This fragment is registered for that
 * change and answers it by redrawing and stopping both spinners. A refresh asks for start id "0",
 * and load-more asks for comments after the id of the last cached one.
 */
package com.selvirel.carmayor.view.product;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvirel.carmayor.App;
import com.selvirel.carmayor.R;
import com.selvirel.carmayor.model.CommentModel;
import com.selvirel.carmayor.service.DataCacheService;
import com.selvirel.carmayor.service.ImageLoaderService;
import com.selvirel.carmayor.service.ProductService;
import com.selvirel.carmayor.util.T;
import com.selvirel.carmayor.view.BaseFragment;
import com.selvirel.carmayor.view.custom.ExpandableTextView;
import com.selvirel.carmayor.view.custom.SwipeRefreshLayoutEx;

import java.beans.PropertyChangeEvent;
import java.util.List;

public class ProductCommentFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, SwipeRefreshLayoutEx.OnLoadListener {

    private String mDistributorID;
    private String mProductID;
    private SwipeRefreshLayoutEx mSwipeLayout;
    private ListView mListView;

    private CommentListAdapter mAdapter;

    /**
     * Passed with the row position to each row's ExpandableTextView; it is created anew in the
     * adapter's constructor.
     */
    private SparseBooleanArray mCollapsedStatus;

    /**
     * The ids travel in the argument bundle, which init reads back under the same two keys.
     */
    public static ProductCommentFragment newInstance(String distributorid, String productid) {
        ProductCommentFragment fragment = new ProductCommentFragment();

        Bundle bundle = new Bundle();
        bundle.putString("distributorid", distributorid);
        bundle.putString("productid", productid);

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    protected int getLayoutID() {
        return R.layout.swipe_refresh_list_content;
    }

    @Override
    protected void init() {
        super.init();


        mDistributorID = getArguments().getString("distributorid");
        mProductID = getArguments().getString("productid");

        mListView = (ListView) findViewById(R.id.listView);
        // The adapter's constructor calls getActivity() and creates mCollapsedStatus, so it is
        // built here inside init.
        mAdapter = new CommentListAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setDivider(null);
        mListView.setDividerHeight(2);

        mSwipeLayout = (SwipeRefreshLayoutEx) findViewById(R.id.swipe_refresh);
        mSwipeLayout.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_green_light,
                android.R.color.holo_blue_bright,
                android.R.color.holo_orange_light);
        // Attaches the footer layout to the list for the load-more gesture.
        mSwipeLayout.setFooterView(getActivity(), mListView, R.layout.listview_footer);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setOnLoadListener(this);

        // Registering before the first request means the result event cannot fire before this
        // fragment is listening.
        App.getInstance().getService("Product_Service", ProductService.class).addPropertyChangeListener(this);
        App.getInstance().getService("Product_Service", ProductService.class).asyncGetProductComment(mDistributorID, mProductID, "0");
    }

    @Override
    public void onDestroyView() {
        // Unregistering when the view goes stops later events from driving an adapter whose list
        // is gone; onDestroy repeats the removal.
        App.getInstance().getService("Product_Service", ProductService.class).removePropertyChangeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        App.getInstance().getService("Product_Service", ProductService.class).removePropertyChangeListener(this);
    }


    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Names are matched ignoring case. On the list event the adapter rereads the cache, so new
        // rows appear without anything being copied here.
        if ("Pro_Product_Detail_Comment_List".equalsIgnoreCase(evt.getPropertyName())) {
            mAdapter.notifyDataSetChanged();
            closeLoading();

        } else if ("Pro_ParamsError".equalsIgnoreCase(evt.getPropertyName()) || "Pro_DataError".equalsIgnoreCase(evt.getPropertyName())) {
            // Only parameter and data errors show their message as a toast; a token timeout or a
            // general error just stops the spinners.
            T.showShort(getActivity(), (String) evt.getNewValue());
            closeLoading();
        } else if ("Pro_TokenTimeout".equalsIgnoreCase(evt.getPropertyName())) {
            closeLoading();
        } else if ("Pro_Error".equalsIgnoreCase(evt.getPropertyName())) {
            closeLoading();
        }
    }

    @Override
    public void onRefresh() {
        App.getInstance().getService("Product_Service", ProductService.class).asyncGetProductComment(mDistributorID, mProductID, "0");

    }

    @Override
    public void onLoad() {
        // Example: with 20 cached comments, the 20th's mProductCommentID becomes startid. With an
        // empty or missing cache, nothing is requested.
        List<CommentModel> list = (List<CommentModel>) App.getInstance().getService("DataCache_Service", DataCacheService.class).get("ProductDetailCommentList");
        if (list != null && list.size() > 0) {
            String startid = list.get(list.size() - 1).mProductCommentID;
            App.getInstance().getService("Product_Service", ProductService.class).asyncGetProductComment(mDistributorID, mProductID, startid);
        }
    }

    /**
     * Clears both the pull spinner and the footer loading state. The null check covers events that
     * arrive before init has found the layout.
     */
    protected void closeLoading() {
        if (mSwipeLayout != null) {
            mSwipeLayout.setRefreshing(false);
            mSwipeLayout.setLoadingMore(false);
        }
    }

    class Item {
        ImageView imaAvatar;
        TextView txtName;
        TextView txtDate;
        TextView txtContent;
    }

    public class CommentListAdapter extends BaseAdapter {

        LayoutInflater mInflater;

        public CommentListAdapter() {
            mInflater = getActivity().getLayoutInflater();

            mCollapsedStatus = new SparseBooleanArray();
        }

        /**
         * Fetched from the cache on each call, so the count and rows always follow the latest list
         * the service stored.
         */
        public List<CommentModel> getItems() {
            return (List<CommentModel>) App.getInstance().getService("DataCache_Service", DataCacheService.class).get("ProductDetailCommentList");
        }

        @Override
        public int getCount() {
            // A missing list counts as zero rows.
            return getItems() != null ? getItems().size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return getItems() != null ? getItems().get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            // Row positions double as ids.
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            // Recycled rows are refilled only when a model is found at that position; otherwise
            // the view keeps whatever it showed before.
            if (view == null) {
                view = mInflater.inflate(R.layout.comment_item, null);
            }

            ImageView imgAvatar = (ImageView) view.findViewById(R.id.imgAvatar);
            TextView txtName = (TextView) view.findViewById(R.id.txtName);
            TextView txtDate = (TextView) view.findViewById(R.id.txtDate);
            ExpandableTextView expandText = (ExpandableTextView) view.findViewById(R.id.expand_text_view);

            CommentModel model = (CommentModel) getItem(position);

            if (model != null) {
                // Placeholder bitmaps from App are shown while the avatar loads and if loading
                // fails.
                App.getInstance().getService("ImageLoader_Service", ImageLoaderService.class).load(imgAvatar, model.mAvatar, App.getInstance().mAvatarLoadingBitmap, App.getInstance().mAvatarLoadFailBitmap);
                txtName.setText(model.mNickName);
                txtDate.setText(model.mCreatetime);
                expandText.setText(model.mContent, mCollapsedStatus, position);
            }

            return view;
        }
    }

}
