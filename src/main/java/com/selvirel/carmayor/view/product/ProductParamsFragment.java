/*
 * Shows a product's configuration parameters as name/value rows with pull-to-refresh and load-more
 * paging. init asks the product service for the first page with start id "0". When the service
 * fires "Pro_Product_Detail_Params", the fragment reads the list from the data cache, and
 * loadDeparams copies it into maps that a SimpleAdapter binds to each row. Load-more asks for
 * parameters after the last cached parameter's id. The service listener is added in init and in
 * onResume, and removed in onPause, onDestroyView and onDestroy.
 */
package com.selvirel.carmayor.view.product;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.selvirel.carmayor.App;
import com.selvirel.carmayor.R;
import com.selvirel.carmayor.model.ProductModel;
import com.selvirel.carmayor.service.DataCacheService;
import com.selvirel.carmayor.service.ProductService;
import com.selvirel.carmayor.util.T;
import com.selvirel.carmayor.view.BaseFragment;
import com.selvirel.carmayor.view.custom.SwipeRefreshLayoutEx;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductParamsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, SwipeRefreshLayoutEx.OnLoadListener {

    private SwipeRefreshLayoutEx mSwipeLayout;
    private ListView mListView;

    private String mProductID;

    List<ProductModel.Deparam> deparams = new ArrayList<>();

    /**
     * Backs the SimpleAdapter; each map holds the keys "name" and "content". It is created
     * together with the adapter on the first non-empty result.
     */
    List<Map<String, Object>> mAdapterData;
    private SimpleAdapter adapter;

    /**
     * The id travels in the argument bundle, which init reads back under "productid".
     */
    public static ProductParamsFragment newInstance(String productid) {
        ProductParamsFragment fragment = new ProductParamsFragment();

        Bundle bundle = new Bundle();
        bundle.putString("productid", productid);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_detail_config_params;
    }

    @Override
    public void onResume() {
        super.onResume();
        App.getInstance().getService("Product_Service", ProductService.class).addPropertyChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        App.getInstance().getService("Product_Service", ProductService.class).removePropertyChangeListener(this);
    }

    @Override
    protected void init() {
        super.init();

        mProductID = getArguments().getString("productid");
        mListView = (ListView) findViewById(R.id.listView);
        mSwipeLayout = (SwipeRefreshLayoutEx) findViewById(R.id.swipe_refresh);
        mSwipeLayout.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_green_light,
                android.R.color.holo_blue_bright,
                android.R.color.holo_orange_light);
        // Attaches the footer layout to the list for the load-more gesture.
        mSwipeLayout.setFooterView(getActivity(), mListView, R.layout.listview_footer);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setOnLoadListener(this);


        App.getInstance().getService("Product_Service", ProductService.class).addPropertyChangeListener(this);
        // Registering just before requesting means the first result event finds this fragment
        // listening.
        App.getInstance().getService("Product_Service", ProductService.class).asyncGetProductParams(mProductID, "0");
    }

    /**
     * A null or empty list clears any rows already shown. A non-empty list replaces the rows,
     * building the adapter on the first call.
     */
    public void loadDeparams(List<ProductModel.Deparam> deparams) {
        if (deparams != null) {
            if (deparams.size() <= 0) {
                // mAdapterData and the adapter are always set together, so a non-null mAdapterData
                // means adapter is set (the list itself holds it wrapped, with the footer).
                if (mAdapterData != null) {
                    mAdapterData.clear();
                    adapter.notifyDataSetChanged();
                }
            } else {
                // The two arrays pair by index: "name" fills deparamName and "content" fills
                // deparamContent in the param_item layout.
                String[] from ={"name", "content"};
                int[] to ={R.id.deparamName, R.id.deparamContent};
                // the adapter is built once; every result refills its rows
                if(adapter == null){
                    mAdapterData = new ArrayList<>();
                    adapter = new SimpleAdapter(getActivity(), mAdapterData, R.layout.param_item, from, to);
                    mListView.setAdapter(adapter);
                }
                // Clearing before the loop makes the rows match the cached list exactly. For
                // example, a cached list of 12 yields 12 rows, whatever was shown before.
                mAdapterData.clear();
                for (ProductModel.Deparam model : deparams) {
                    Map<String, Object> item = new HashMap<>();
                    item.put(from[0], model.mDeparamName);
                    item.put(from[1], model.mDeparamValue);
                    mAdapterData.add(item);
                }
                adapter.notifyDataSetChanged();
            }
        } else {
            // A null list before any adapter exists leaves mAdapterData null, so nothing is
            // touched.
            if (mAdapterData != null) {
                mAdapterData.clear();
                if (mListView.getAdapter() != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onDestroyView() {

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
        if ("Pro_Product_Detail_Params".equalsIgnoreCase(evt.getPropertyName())) {

            // The event carries no list; the data is read from the cache the service filled under
            // "ProductDetailDeparam".
            List<ProductModel.Deparam> models = (List<ProductModel.Deparam>) App.getInstance().getService("DataCache_Service", DataCacheService.class).get("ProductDetailDeparam");
            loadDeparams(models);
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

    /**
     * Clears both spinners; the null check covers events that arrive before init has found the
     * layout.
     */
    protected void closeLoading() {
        if (mSwipeLayout != null) {
            mSwipeLayout.setRefreshing(false);
            mSwipeLayout.setLoadingMore(false);
        }
    }

    @Override
    public void onLoad() {
        // Example: with 8 cached parameters, the 8th's mDeparamID becomes startid. With an empty
        // or missing cache, nothing is requested.
        List<ProductModel.Deparam> models = (List<ProductModel.Deparam>) App.getInstance().getService("DataCache_Service", DataCacheService.class).get("ProductDetailDeparam");
        if (models != null && models.size() > 0) {
            String startid = models.get(models.size() - 1).mDeparamID;
            App.getInstance().getService("Product_Service", ProductService.class).asyncGetProductParams(mProductID, startid);
        }
    }

    @Override
    public void onRefresh() {
        // A refresh asks again from start id "0", and its result replaces the rows through
        // loadDeparams.
        App.getInstance().getService("Product_Service", ProductService.class).asyncGetProductParams(mProductID, "0");
    }
}
