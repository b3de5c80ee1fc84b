/*
 * Shows a pull-to-refresh, load-more list of orders grouped by distributor. A subclass supplies
 * the current data through getDataSource and the order category through getType. Pulling down,
 * load() and refresh() ask the order service for the first page with id "0". Reaching the footer
 * asks for the page after the last distributor's id. The fragment listens to the order service for
 * property-change events: a confirm success reloads the list, and failure events stop the spinners
 * and show a message. The inner adapter flattens the data into header, order, total and spacer
 * rows, and routes row and button clicks back to this fragment.
 */
package com.selvirel.carmayor.view.order;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvirel.carmayor.App;
import com.selvirel.carmayor.R;
import com.selvirel.carmayor.listener.Refreshable;
import com.selvirel.carmayor.model.DistributorOrderModel;
import com.selvirel.carmayor.model.OrderModel;
import com.selvirel.carmayor.model.ProductModel;
import com.selvirel.carmayor.service.ImageLoaderService;
import com.selvirel.carmayor.service.OrderService;
import com.selvirel.carmayor.util.T;
import com.selvirel.carmayor.view.BaseFragment;
import com.selvirel.carmayor.view.LoginFragment;
import com.selvirel.carmayor.view.custom.SwipeRefreshLayoutEx;
import com.selvirel.carmayor.view.third.PinnedSectionListView;

import java.beans.PropertyChangeEvent;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 订单列表
 */
public abstract class BaseOrderListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, SwipeRefreshLayoutEx.OnLoadListener, Refreshable {

    private ListView mListView;
    private SwipeRefreshLayoutEx mSwipeLayout;
    private BaseOrderFragmentAdapter mAdapter;
    /**
     * One-shot gate for load(). It starts true so the first load() call refreshes; load() clears
     * it and a confirm success sets it again.
     */
    private boolean mRefresh = true;

    @Override
    protected int getLayoutID() {
        return R.layout.swipe_refresh_pinned_list;
    }

    @Override
    protected void init() {
        super.init();
        mListView = (ListView) mRootView.findViewById(com.selvirel.carmayorb.R.id.listView);
        mListView.setAdapter((mAdapter = new BaseOrderFragmentAdapter()));
        // A transparent divider 10 pixels high leaves an empty gap between rows instead of a drawn
        // line.
        mListView.setDivider(new ColorDrawable(0x00000000));
        mListView.setDividerHeight(10);
        mSwipeLayout = (SwipeRefreshLayoutEx) mRootView.findViewById(com.selvirel.carmayorb.R.id.swipe_refresh);
        mSwipeLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_green_light,
                android.R.color.holo_blue_bright, android.R.color.holo_orange_light);
        // Attaches the footer layout to the list so the swipe layout can show its load-more state
        // and call onLoad.
        mSwipeLayout.setFooterView(getActivity(), mListView, com.selvirel.carmayorb.R.layout.listview_footer);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setOnLoadListener(this);
    }

    /**
     * The list the adapter flattens on every getItems call, so rows always reflect its current
     * contents. A null return is shown as an empty list, and its last element supplies the paging
     * cursor in onLoad.
     */
    protected abstract List<DistributorOrderModel> getDataSource();

    public BaseOrderFragmentAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Order category, expected to be 0, 1 or 2. It is passed to the service as the list type,
     * picks the header status text and is the first argument to OrderDetailFragment.newInstance.
     */
    protected abstract int getType();

    @Override
    protected void registerListener() {
        // Added here and removed in onDestroyView, so events stop reaching this fragment once its
        // views are gone.
        App.getInstance().getService("Order_Service").addPropertyChangeListener(this);
    }

    @Override
    public void onDestroyView() {
        App.getInstance().getService("Order_Service").removePropertyChangeListener(this);
        super.onDestroyView();
    }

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

    /**
     * Public entry point that only fetches when the refresh flag is set.
     */
    public void refreshList() {
        load();
    }

    protected void load() {
        // The spinner is started inside a posted Runnable so it runs on the layout's message queue
        // rather than immediately. The flag is cleared at once, before the Runnable runs, so a
        // second call in between posts nothing. For example, the first call posts and sets the
        // flag false; later calls do nothing until setRefresh(true).
        if(isRefresh()) {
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
        // Unlike load(), this requests the first page without turning on the refresh spinner and
        // without checking the flag.
        super.refresh();
        App.getInstance().getService("Order_Service", OrderService.class)
                .asyncGetOrderList("0", getType());
    }

    @Override
    public void onRefresh() {
        // Called by the swipe layout on pull-down and by load(). The id "0" asks for the list from
        // the start.
        App.getInstance().getService("Order_Service", OrderService.class)
                .asyncGetOrderList("0", getType());
    }

    @Override
    public void onLoad() {
        // The id of the last distributor already held is the paging cursor. For example, with
        // three distributors the request uses element 2's mDistributorOrderId. With no data no
        // request is sent.
        List<DistributorOrderModel> models = getDataSource();
        if(models != null && models.size() > 0) {
            String lastid = models.get(models.size() - 1).mDistributorOrderId;
            App.getInstance().getService("Order_Service", OrderService.class)
                    .asyncGetOrderList(lastid, getType());
        }
    }

    protected void closeLoading() {
        // Guards against events arriving before init has created the layout.
        if(mSwipeLayout != null) {
            mSwipeLayout.setRefreshing(false);
            mSwipeLayout.setLoadingMore(false);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // Only orders in state 2 send a confirmation. Any other state on a tagged button does
            // nothing here.
            case R.id.for_btn:
                // the button carries its OrderModel as tag (see getView)
                if(v.getTag() != null && v.getTag() instanceof OrderModel) {
                    OrderModel orderModel = (OrderModel) v.getTag();
                    switch (orderModel.mState) {
                        case 2:
                            App.getInstance().getService("Order_Service", OrderService.class)
                                    .asyncConfirmOrder(orderModel.mOrderModelId);
                            break;
                    }
                }
                break;
            default:
                // Order rows carry an ItemHolder tag from getView. Header rows also route clicks
                // here, but their SectionHolder tag does not match, so they do nothing. Types 0 to
                // 2 open the detail screen with the same type and 1 as the second argument; any
                // other type does nothing.
                if(v.getTag() != null && v.getTag() instanceof BaseOrderFragmentAdapter.ItemHolder) {
                    OrderModel model = ((BaseOrderFragmentAdapter.ItemHolder) v.getTag()).model;
                    switch(this.getType()) {
                        case 0:
                            jumpTo(OrderDetailFragment.newInstance(0, 1, model.mOrderModelId));
                            break;
                        case 1:
                            jumpTo(OrderDetailFragment.newInstance(1, 1, model.mOrderModelId));
                            break;
                        case 2:
                            jumpTo(OrderDetailFragment.newInstance(2, 1, model.mOrderModelId));
                            break;
                    }
                }
                break;
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        super.propertyChange(event);

        // Event names are compared ignoring case, and for every branch except Pro_Error the
        // event's new value is shown as a String message.
        if("Confirm_Order_Success".equalsIgnoreCase(event.getPropertyName())) {
            T.showLong(getActivity(), (String)event.getNewValue());
            // Setting the flag before load() makes load() show the spinner and fetch the first
            // page again, so the confirmed order's new state appears.
            setRefresh(true);
            load();
        } else if("Pro_Fail".equalsIgnoreCase(event.getPropertyName())
                || "Pro_DataError".equalsIgnoreCase(event.getPropertyName())) {
            T.showLong(getActivity(), (String)event.getNewValue());
            closeLoading();
        } else if("Pro_TokenTimeout".equalsIgnoreCase(event.getPropertyName())) {
            // App.isFirst is a shared static gate, so only the first fragment to see a token
            // timeout shows the message and opens the login screen. The spinners are closed in
            // every case.
            if(App.isFirst) {
                T.showShort(getActivity(), (String)event.getNewValue());
                jumpTo(new LoginFragment());
                App.isFirst = false;
            }
            closeLoading();
        } else if("Pro_ParamsError".equalsIgnoreCase(event.getPropertyName())) {
            closeLoading();
            T.showLong(getActivity(), (String)event.getNewValue());
        } else if("Pro_Error".equalsIgnoreCase(event.getPropertyName())) {
            // This message comes from a string resource rather than from the event's value.
            T.showLong(getActivity(), com.selvirel.carmayorb.R.string.server_error);
            closeLoading();
        } else if("Other_Error".equalsIgnoreCase(event.getPropertyName())) {
            // Other errors only stop the spinners, with no message.
            closeLoading();
        }
    }

    /**
     * Marker item for a distributor's total row. mTotal is the sum over its orders of amount times
     * the product's mIntention. For example, amounts "2" and "1" at "10.5" and "3" give 2×10.5 +
     * 1×3 = 24.0.
     */
    static class TotalModel {
        public static int mType = 2;
        public DistributorOrderModel model;
        public double mTotal = 0;
    }

    /**
     * Adapter whose rows are rebuilt from getDataSource on each access. Distributor headers are
     * the pinned sections.
     */
    public class BaseOrderFragmentAdapter extends BaseAdapter
            implements PinnedSectionListView.PinnedSectionListAdapter {

        LayoutInflater mInflater;

        public BaseOrderFragmentAdapter() {
            mInflater = getActivity().getLayoutInflater();
        }

        // flattens each distributor into: header, its orders, total row, spacer
        public List<Object> getItems() {
            // Called by getCount and getItem for every position, so the whole list is rebuilt each
            // time and always matches the data. Each call also copies the distributor's id and
            // name into its orders. Double.parseDouble throws on an amount or mIntention that is
            // not numeric.
            List<DistributorOrderModel> models = getDataSource();
            List<Object> objects = new ArrayList<Object>();
            if(models != null) {
                for(DistributorOrderModel distributorOrderModel : models) {
                    objects.add(distributorOrderModel);

                    TotalModel totalModel = new TotalModel();
                    for(int j = 0; j < distributorOrderModel.mOrderModels.size(); j++) {
                        OrderModel orderModel = distributorOrderModel.mOrderModels.get(j);
                        double total = Double.parseDouble(orderModel.mAmount) * Double.parseDouble(orderModel.mProductModel.mIntention);
                        totalModel.mTotal += total;

                        orderModel.mDistributorID = distributorOrderModel.mDistributorID;
                        orderModel.mDistributorName = distributorOrderModel.mDistributorName;

                        objects.add(distributorOrderModel.mOrderModels.get(j));
                    }

                    totalModel.model = distributorOrderModel;
                    objects.add(totalModel);

                    // The space string is the only item type that maps to view type 3, the blank
                    // spacer.
                    String space = " ";
                    objects.add(space);
                }
                return objects;
            }
            return objects;
        }

        @Override
        public int getCount() {
            // getItems never returns null, so the count is simply its size.
            return getItems() != null ? getItems().size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return getItems() != null ? getItems().get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            // Only type 0, the distributor header, sticks at the top while its section scrolls.
            return viewType == 0;
        }

        @Override
        public int getViewTypeCount() {
            // Must cover every value getItemViewType returns: 0 header, 1 order, 2 total and 3
            // spacer.
            return 4;
        }

        @Override
        public int getItemViewType(int position) {
            // Orders are 1, totals 2 and distributors 0. Anything else, in practice the spacer
            // string, is 3.
            return getItem(position) instanceof OrderModel ? 1 : getItem(position) instanceof TotalModel ? 2 :
                    getItem(position) instanceof DistributorOrderModel ? 0 : 3;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Works in two passes. It first reuses or inflates a view for the row's type and finds
            // its holder, then binds the item's data through that holder. A holder stays null if a
            // recycled view's tag is of another class.
            View view = null;
            SectionHolder sectionHolder = null;
            ItemHolder itemHolder = null;
            FootHolder footHolder = null;
            switch (getItemViewType(position)) {
                case 0:
                    if (convertView == null) {
                        sectionHolder = new SectionHolder();
                        view = mInflater.inflate(
                                R.layout.shopcar_order_header, null);
                        sectionHolder.name = (TextView) view.findViewById(R.id.txtDistributorName);
                        sectionHolder.type = (TextView) view.findViewById(R.id.txtType);
                        view.setTag(sectionHolder);
                    }
                    else {
                        view = convertView;

                        if (view.getTag() instanceof SectionHolder) {
                            sectionHolder = (SectionHolder) view.getTag();
                        }
                    }
                    break;
                case 1:
                    if (convertView == null) {
                        itemHolder = new ItemHolder();
                        view = mInflater.inflate(R.layout.shopcar_order_item, null);
                        itemHolder.img = (ImageView) view.findViewById(com.selvirel.carmayorb.R.id.image);
                        itemHolder.name = (TextView) view.findViewById(com.selvirel.carmayorb.R.id.txtProductName);
                        itemHolder.price = (TextView) view.findViewById(R.id.txtPrice);
                        itemHolder.param1 = (TextView) view.findViewById(R.id.deparam1);
                        itemHolder.param2 = (TextView) view.findViewById(R.id.deparam2);
                        itemHolder.param3 = (TextView) view.findViewById(R.id.deparam3);
                        itemHolder.param4 = (TextView) view.findViewById(R.id.deparam4);
                        itemHolder.num = (TextView) view.findViewById(R.id.txtNum);
                        itemHolder.btn = (TextView) view.findViewById(R.id.for_btn);
                        // Makes the whole order row clickable. onClick finds the order through the
                        // ItemHolder tag.
                        view.setOnClickListener(BaseOrderListFragment.this);
                        view.setTag(itemHolder);
                    }
                    else {
                        view = convertView;

                        if(view.getTag() instanceof ItemHolder) {
                            itemHolder = (ItemHolder) view.getTag();
                        }
                    }
                    break;
                case 2:
                    if (convertView == null) {
                        footHolder = new FootHolder();
                        view = mInflater.inflate(R.layout.shopcar_order_foot, null);
                        footHolder.total = (TextView) view.findViewById(R.id.txtTotal);
                        view.setTag(footHolder);
                    }
                    else {
                        view = convertView;
                        if(view.getTag() instanceof FootHolder) {
                            footHolder = (FootHolder) view.getTag();
                        }
                    }
                    break;
                case 3:
                    if(convertView == null) {
                        // The spacer row has no holder and nothing to bind.
                        view = mInflater.inflate(R.layout.empty_layout, null);
                    }
                    else {
                        view = convertView;
                    }
                    break;
            }

            // The bind pass switches on the same view type as the first pass, so the matching
            // holder has been set.
            Object model = getItem(position);
            if(model != null) {
                switch (getItemViewType(position)) {
                    case 0:
                        DistributorOrderModel distributorOrderModel = (DistributorOrderModel) model;
                        sectionHolder.name.setText(distributorOrderModel.mDistributorName);
                        sectionHolder.type.setVisibility(View.VISIBLE);
                        // Only types 0 to 2 set a status text. Any other type keeps whatever text
                        // the layout or a recycled view already had.
                        switch (getType()) {
                            case 0:
                                sectionHolder.type.setText("状态：待付款");
                                break;
                            case 1:
                                sectionHolder.type.setText("状态：已付款");
                                break;
                            case 2:
                                sectionHolder.type.setText("状态：已完成");
                                break;
                        }
                        sectionHolder.model = distributorOrderModel;
                        view.setOnClickListener(BaseOrderListFragment.this);
                        break;
                    case 1:
                        OrderModel orderModel = (OrderModel) model;
                        ProductModel productModel = orderModel.mProductModel;

                        App.getInstance().getService("ImageLoader_Service", ImageLoaderService.class)
                                .load(itemHolder.img, productModel.mImage);
                        itemHolder.name.setText(productModel.mProductName);
                        // Unit price with grouping and two decimals. For example, mIntention
                        // "1234.5" shows as "￥1,234.50".
                        itemHolder.price.setText("￥" + new DecimalFormat("###,###,##0.00").format(Double.parseDouble(productModel.mIntention)));
                        itemHolder.num.setText("X" + orderModel.mAmount);
                        // A recycled row may still hold the previous item's parameters.
                        itemHolder.param1.setText("");
                        itemHolder.param2.setText("");
                        itemHolder.param3.setText("");
                        itemHolder.param4.setText("");
                        if(productModel.mDeparam != null) {
                            // At most four parameters are shown, one per text view. Extra
                            // parameters are ignored, and missing ones stay blank from the reset
                            // above.
                            int len = Math.min(4, productModel.mDeparam.size());
                            for(int i = 0; i < len; i ++) {
                                ProductModel.Deparam param = productModel.mDeparam.get(i);
                                switch (i) {
                                    case 0:
                                        itemHolder.param1.setText(param.mDeparamName + ":" + param.mDeparamValue);
                                        break;
                                    case 1:
                                        itemHolder.param2.setText(param.mDeparamName + ":" + param.mDeparamValue);
                                        break;
                                    case 2:
                                        itemHolder.param3.setText(param.mDeparamName + ":" + param.mDeparamValue);
                                        break;
                                    case 3:
                                        itemHolder.param4.setText(param.mDeparamName + ":" + param.mDeparamValue);
                                        break;
                                }
                            }
                        }
                        // State 2 shows an active confirm button tagged with its order for
                        // onClick. State 3 shows the same label as gray and not clickable. Any
                        // other state hides the button with INVISIBLE, so the row keeps its
                        // height. setOnClickListener also makes the button clickable again on a
                        // view recycled from a state-3 row.
                        switch (orderModel.mState) {
                            case 2:
                                itemHolder.btn.setVisibility(View.VISIBLE);
                                itemHolder.btn.setText("确认预约");
                                itemHolder.btn.setBackgroundResource(R.drawable.btn_rectangle);
                                itemHolder.btn.setTag(orderModel);
                                itemHolder.btn.setOnClickListener(BaseOrderListFragment.this);
                                break;
                            case 3:
                                itemHolder.btn.setVisibility(View.VISIBLE);
                                itemHolder.btn.setText("确认预约");
                                itemHolder.btn.setClickable(false);
                                itemHolder.btn.setBackgroundResource(R.drawable.btn_gray_disable);
                                break;
                            default:
                                itemHolder.btn.setVisibility(View.INVISIBLE);
                                break;
                        }
                        // onClick reads this field to open the detail screen for the tapped order.
                        itemHolder.model = orderModel;
                        view.setOnClickListener(BaseOrderListFragment.this);
                        break;
                    case 2:
                        TotalModel totalModel = (TotalModel) model;
                        // Uses the same two-decimal grouped format as the unit price. For example,
                        // a total of 24.0 shows as "合计：￥24.00".
                        footHolder.total.setText("合计：￥" + new DecimalFormat("###,###,##0.00").format(totalModel.mTotal));
                        break;
                }
            }
            return view;
        }

        /**
         * Holds the header row's views. The model is stored but is not used by onClick.
         */
        class SectionHolder {
            DistributorOrderModel model;
            TextView name;
            TextView type;
        }

        /**
         * Holds the order row's views plus the bound order that row clicks open.
         */
        class ItemHolder {
            ImageView img;
            TextView name;
            TextView price;
            TextView param1;
            TextView param2;
            TextView param3;
            TextView param4;
            TextView num;
            TextView btn;
            OrderModel model;
        }

        /**
         * Holds the total row's single text view.
         */
        class FootHolder {
            TextView total;
        }
    }
}
