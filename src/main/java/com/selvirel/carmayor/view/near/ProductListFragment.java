/*
 * Lists one distributor's products in a pull-to-refresh list that loads more at its footer, with a
 * locked side drawer for filtering by car type. Requests go through ProductService. Results are
 * read from DataCacheService under "NearProductList" and "ProductTypeList" and announced through
 * propertyChange. propertyChange then redraws the list or builds the drawer, and stops the
 * spinners. The adapter keeps no list of its own and reads the cache on every call. The fragment
 * must be created through newInstance. registerListener and onDestroyView add and remove it as a
 * ProductService listener.
 */
package com.selvirel.carmayor.view.near;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.selvirel.carmayor.App;
import com.selvirel.carmayor.R;
import com.selvirel.carmayor.listener.OnOrderAlipayListener;
import com.selvirel.carmayor.model.CarTypeModel;
import com.selvirel.carmayor.model.DistributorModel;
import com.selvirel.carmayor.model.ProductModel;
import com.selvirel.carmayor.service.DataCacheService;
import com.selvirel.carmayor.service.ImageLoaderService;
import com.selvirel.carmayor.service.ProductService;
import com.selvirel.carmayor.util.T;
import com.selvirel.carmayor.view.BaseFragment;
import com.selvirel.carmayor.view.custom.SwipeRefreshLayoutEx;
import com.selvirel.carmayor.view.order.OrderFragment;
import com.selvirel.carmayor.view.product.ProductDetailFragment;

import java.beans.PropertyChangeEvent;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductListFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener, SwipeRefreshLayoutEx.OnLoadListener, OnOrderAlipayListener {
    private SwipeRefreshLayoutEx mSwipeLayout;
    private ListView mListView;
    private ProductListAdapter mAdapter;
    /**
     * Read from the arguments in init and sent with every product and car-type request.
     */
    private String mDistributorID;
    /**
     * Starts as "0" in initDrawer and is replaced by the id of the car type picked in the drawer.
     */
    private String mCarTypeID;
    private DrawerLayout mDrawer;
    private ListView mDrawerListView;
    private TextView mMenu;
    private SimpleAdapter mDrawerAdapter;

    /**
     * init reads the id back from the arguments under the same "distributorid" key, so a fragment
     * built with the plain constructor has no arguments to read.
     */
    public static ProductListFragment newInstance(String distributorid) {
        ProductListFragment fragment = new ProductListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("distributorid", distributorid);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_product_list;
    }

    @Override
    protected int getTitleResID() {
        return R.string.product_list;
    }

    @Override
    protected void init() {
        super.init();
        mDistributorID = getArguments().getString("distributorid");

        mListView = (ListView) findViewById(com.selvirel.carmayorb.R.id.listView);
        mListView.setDivider(null);
        // Removing the divider drawable and then setting a height of 10 pixels leaves an empty gap
        // of that size between rows.
        mListView.setDividerHeight(10);
        mListView.setAdapter(mAdapter = new ProductListAdapter());
        mListView.setOnItemClickListener(this);


        mSwipeLayout = (SwipeRefreshLayoutEx) findViewById(com.selvirel.carmayorb.R.id.swipe_refresh);
        mSwipeLayout.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_green_light,
                android.R.color.holo_blue_bright,
                android.R.color.holo_orange_light);
        // The footer view is what the load-more gesture shows; reaching it triggers onLoad.
        mSwipeLayout.setFooterView(getActivity(), mListView, com.selvirel.carmayorb.R.layout.listview_footer);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setOnLoadListener(this);

        // initDrawer must run after mSwipeLayout is assigned, because it posts the first refresh
        // onto that view.
        initDrawer();
    }

    public void initDrawer() {
        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Locked closed so the user cannot swipe it open; openDrawer and closeDrawer below still
        // work.
        mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mDrawerListView = (ListView) findViewById(R.id.drawerListView);
        mMenu = (TextView) findViewById(R.id.menu);
        mMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDrawer.isDrawerOpen(mDrawerListView)) {
                    mDrawer.closeDrawer(mDrawerListView);
                } else {
                    List<CarTypeModel> models = (List<CarTypeModel>) App.getInstance().getService("DataCache_Service", DataCacheService.class).get("ProductTypeList");
                    // The toast is only a hint; the drawer is opened even when there are no car
                    // types to pick.
                    if (models == null || models.size() <= 0) {
                        T.showShort(getActivity(), "该经销商暂无可筛选的车型");
                    }
                    mDrawer.openDrawer(mDrawerListView);
                }
            }
        });

        mDrawerListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                List<CarTypeModel> models = (List<CarTypeModel>) App.getInstance().getService("DataCache_Service", DataCacheService.class).get("ProductTypeList");
                // The tapped position indexes the cached car-type list directly; this works
                // because the drawer rows are built from that list in the same order in
                // propertyChange.
                if (models != null) {
                    // A pick only counts while the drawer is open; the new type is stored before
                    // the refresh runs so onRefresh sends it.
                    if (mDrawer.isDrawerOpen(mDrawerListView)) {
                        mDrawer.closeDrawer(mDrawerListView);
                        mCarTypeID = models.get(position).mCarTypeID;
                        // Posting waits until the view is laid out, so the spinner can show before
                        // the reload starts.
                        mSwipeLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                mSwipeLayout.setRefreshing(true);
                                onRefresh();
                            }
                        });
                    }
                }
            }
        });
        mCarTypeID = "0";

        // The first load, with car type "0" and start id "0", is posted the same way.
        mSwipeLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeLayout.setRefreshing(true);
                onRefresh();
            }
        });
        // The car-type list arrives later as a "Pro_CarType_List" event, which fills the drawer.
        App.getInstance().getService("Product_Service", ProductService.class).asyncGetCarType(mDistributorID);
    }

    @Override
    protected void registerListener() {
        App.getInstance().getService("Product_Service", ProductService.class).addPropertyChangeListener(this);
    }

    @Override
    public void onDestroyView() {
        App.getInstance().getService("Product_Service", ProductService.class).removePropertyChangeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The tag is the ProductModel stored by getView; rows without one are ignored.
        if (view.getTag() != null && view.getTag() instanceof ProductModel) {
            ProductModel product = (ProductModel) view.getTag();
            DistributorModel distributor = new DistributorModel();
            distributor.mDistributorID = mDistributorID;
            // No cart callback: the detail's cart icon opens the orders tab on 待付款 itself.
            jumpTo(new ProductDetailFragment(distributor, product, null, this));
        }

    }

    /**
     * Returns the first OrderFragment among the fragment manager's current fragments, or null if
     * none is present.
     */
    private OrderFragment orders() {
        for (Fragment f : getFragmentManager().getFragments()) {
            if (f instanceof OrderFragment) {
                return (OrderFragment) f;
            }
        }
        return null;
    }

    /**
     * 支付成功后刷新订单列表
     */
    @Override
    public void onBackOrderAlipay(String orderalipay) {
        orders().refresh();
    }

    @Override
    public void onRefresh() {
        // A start id of "0" asks for the first page; onLoad passes a real product id instead.
        App.getInstance().getService("Product_Service", ProductService.class).asynGetProductListShow(mDistributorID, mCarTypeID, "0");
    }

    @Override
    public void onLoad() {
        // Paging goes by the last cached product: with three items loaded, the third item's
        // mProductID becomes the start id. An empty or missing cache sends no request.
        List<ProductModel> models = (List<ProductModel>) App.getInstance().getService("DataCache_Service", DataCacheService.class).get("NearProductList");
        if (models != null && models.size() > 0) {
            String startid = models.get(models.size() - 1).mProductID;
            App.getInstance().getService("Product_Service", ProductService.class).asynGetProductListShow(mDistributorID, mCarTypeID, startid);
        }
    }

    protected void closeLoading() {
        // The null check covers calls that arrive before init has assigned the layout.
        if (mSwipeLayout != null) {
            mSwipeLayout.setRefreshing(false);
            // Both spinners are cleared, whether the event ended a pull-to-refresh or a footer
            // load.
            mSwipeLayout.setLoadingMore(false);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if ("Pro_Product_List".equalsIgnoreCase(evt.getPropertyName())) {
            List<ProductModel> models = (List<ProductModel>) App.getInstance().getService("DataCache_Service", DataCacheService.class).get("NearProductList");
            // The message shows on an empty result, but the adapter is still notified so the list
            // empties.
            if (models == null || models.size() <= 0) {
                T.showShort(getActivity(), "该经销商暂无相关车型出售");
            }
            mAdapter.notifyDataSetChanged();
            closeLoading();
        } else if ("Pro_Error".equalsIgnoreCase(evt.getPropertyName()) || "Pro_TokenTimeout".equalsIgnoreCase(evt.getPropertyName())
                || "Pro_ParamsError".equalsIgnoreCase(evt.getPropertyName()) || "Pro_DataError".equalsIgnoreCase(evt.getPropertyName())
                || "Other_Error".equalsIgnoreCase(evt.getPropertyName())) {
            // No reply or an error answer: stop the spinners.
            closeLoading();
        }
        // Checked with its own if, not as part of the chain above, so it is tested on every event.
        if ("Pro_CarType_List".equalsIgnoreCase(evt.getPropertyName())) {
            // The drawer adapter is built only once, on the first car-type event that finds a
            // cached list; later events only call notifyDataSetChanged on it.
            if (mDrawerAdapter == null) {
                List<CarTypeModel> models = (List<CarTypeModel>) App.getInstance().getService("DataCache_Service", DataCacheService.class).get("ProductTypeList");
                if (models != null) {
                    String[] from = {"cartype"};
                    int[] to = {R.id.txtCarType};
                    List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
                    // Each car type becomes one map holding its name under "cartype", shown in
                    // R.id.txtCarType. The rows keep the model order, so a drawer position maps
                    // straight back to the model at that index.
                    for (int i = 0; i < models.size(); i++) {
                        Map<String, Object> item = new HashMap<String, Object>();
                        item.put(from[0], models.get(i).mCarTypeName);
                        data.add(item);
                    }
                    mDrawerAdapter = new SimpleAdapter(getActivity(), data, R.layout.cartype_item, from, to);
                    mDrawerListView.setAdapter(mDrawerAdapter);
                }
            } else {
                mDrawerAdapter.notifyDataSetChanged();
            }
        }
    }

    public class ProductListAdapter extends BaseAdapter {
        /**
         * Taken when the adapter is created in init, while the fragment is attached to its
         * activity.
         */
        LayoutInflater mInflater = ProductListFragment.this.getActivity().getLayoutInflater();

        /**
         * Fetched from the cache on each call, so a new list stored by ProductService shows after
         * notifyDataSetChanged without copying.
         */
        public List<ProductModel> getItems() {
            return (List<ProductModel>) App.getInstance().getService("DataCache_Service", DataCacheService.class).get("NearProductList");
        }

        @Override
        public int getCount() {
            // With no cached list the adapter reports zero rows.
            return getItems() != null ? getItems().size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return getItems() != null ? getItems().get(position) : 0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // A recycled row is reused, so every field below is rewritten for the current item.
            if (view == null)
                view = mInflater.inflate(R.layout.base_product_item, null);
            ImageView image = (ImageView) view.findViewById(com.selvirel.carmayorb.R.id.image);
            TextView txtProductName = (TextView) view.findViewById(com.selvirel.carmayorb.R.id.txtProductName);
            TextView txtPrice = (TextView) view.findViewById(R.id.txtPrice);
            TextView txtParam1 = (TextView) view.findViewById(R.id.deparam1);
            TextView txtParam2 = (TextView) view.findViewById(R.id.deparam2);
            TextView txtParam3 = (TextView) view.findViewById(R.id.deparam3);
            TextView txtParam4 = (TextView) view.findViewById(R.id.deparam4);
            ProductModel item = getItems().get(position);
            if (item != null) {
                App.getInstance().getService("ImageLoader_Service", ImageLoaderService.class).load(image, item.mImage);
                txtProductName.setText(item.mProductName);
                // The intention price is parsed as a double and grouped in thousands with two
                // decimals: "1234567.5" shows as "￥1,234,567.50".
                txtPrice.setText("￥" + new DecimalFormat("###,###,##0.00").format(Double.parseDouble(item.mIntention)));
                ProductModel.Deparam deparam = null;
                // A recycled row may still hold the previous item's parameters.
                txtParam1.setText("");
                txtParam2.setText("");
                txtParam3.setText("");
                txtParam4.setText("");
                if (item.mDeparam != null) {
                    // At most four parameters are shown. With six, only the first four appear;
                    // with two, the last two fields stay blank.
                    int count = Math.min(4, item.mDeparam.size());
                    for (int index = 0; index < count; index++) {
                        deparam = item.mDeparam.get(index);
                        switch (index) {
                            case 0:
                                txtParam1.setText(deparam.mDeparamName + ":" + deparam.mDeparamValue);
                                break;
                            case 1:
                                txtParam2.setText(deparam.mDeparamName + ":" + deparam.mDeparamValue);
                                break;
                            case 2:
                                txtParam3.setText(deparam.mDeparamName + ":" + deparam.mDeparamValue);
                                break;
                            case 3:
                                txtParam4.setText(deparam.mDeparamName + ":" + deparam.mDeparamValue);
                                break;
                        }
                    }
                }
            }
            // The row is tagged with its item for onItemClick; a null item leaves a null tag,
            // which onItemClick skips.
            view.setTag(item);
            return view;
        }
    }
}
