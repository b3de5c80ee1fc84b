/*
 * Shows a product's prices for the current month as a list. newInstance stores the product id in
 * the arguments, and init reads it, binds a SimpleAdapter to mAdapterData and asks the product
 * service for this year's and month's prices. The answer comes back later as a property change
 * event from the same service, and propertyChange turns it into rows. The listener is added in
 * registerListener and removed in onDestroyView.
 */
package com.selvirel.carmayor.view.product;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.selvirel.carmayor.App;
import com.selvirel.carmayor.R;
import com.selvirel.carmayor.model.PriceModel;
import com.selvirel.carmayor.service.ProductService;
import com.selvirel.carmayor.view.BaseFragment;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Price tab of the product detail: the product's prices of the current month, one row per date,
 * as delivered with "Pro_Product_Detail_Price".
 */
public class ProductPriceIndexFragment extends BaseFragment {

    private ListView mListView;

    private String mProductID;

    /**
     * The adapter holds this very list, so it is refilled in place and never replaced; a new list
     * would not reach the adapter.
     */
    private List<Map<String, Object>> mAdapterData = new ArrayList<>();
    private SimpleAdapter adapter;

    public static ProductPriceIndexFragment newInstance(String productid) {
        ProductPriceIndexFragment fragment = new ProductPriceIndexFragment();

        Bundle bundle = new Bundle();
        bundle.putString("productid", productid);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_price_index;
    }

    @Override
    protected void init() {
        super.init();

        // Set only by newInstance; a fragment created any other way has no arguments and fails
        // here.
        mProductID = getArguments().getString("productid");
        mListView = (ListView) findViewById(R.id.listView);
        adapter = new SimpleAdapter(getActivity(), mAdapterData, R.layout.price_item,
                new String[]{"date", "price"}, new int[]{R.id.txtDate, R.id.txtPrice});
        mListView.setAdapter(adapter);

        // Calendar months count from 0, the server's from 1.
        Calendar now = Calendar.getInstance();
        // Only starts the request; the prices arrive later through propertyChange.
        App.getInstance().getService("Product_Service", ProductService.class).asyncGetProductPrice(
                String.valueOf(now.get(Calendar.YEAR)), String.valueOf(now.get(Calendar.MONTH) + 1), mProductID);
    }

    /**
     * Runs on every onCreateView, so it pairs with the removal in onDestroyView.
     */
    @Override
    protected void registerListener() {
        super.registerListener();
        App.getInstance().getService("Product_Service", ProductService.class).addPropertyChangeListener(this);
    }

    @Override
    public void onDestroyView() {
        // Removed before the view goes, so a late price event does not refill the list of a view
        // that is gone.
        App.getInstance().getService("Product_Service", ProductService.class).removePropertyChangeListener(this);
        super.onDestroyView();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Other events from the service are ignored, and the name is matched regardless of case.
        if ("Pro_Product_Detail_Price".equalsIgnoreCase(evt.getPropertyName())) {
            // The service keeps and reuses its list, so the rows are copied out of it.
            mAdapterData.clear();
            for (PriceModel model : (List<PriceModel>) evt.getNewValue()) {
                Map<String, Object> item = new HashMap<>();
                item.put("date", model.mDate);
                // Each price is shown after the yuan sign, so a price of 120 becomes "￥120".
                item.put("price", "￥" + model.mPrice);
                mAdapterData.add(item);
            }
            adapter.notifyDataSetChanged();
        }
    }
}
