/*
 * Unpaid-orders tab: reads its rows from the data cache under the not-paid key, and when its list
 * event arrives it closes the loading view and has the adapter redraw from the cache.
 */
package com.selvirel.carmayor.view.order;

import com.selvirel.carmayor.App;
import com.selvirel.carmayor.model.DistributorOrderModel;
import com.selvirel.carmayor.service.DataCacheService;

import java.beans.PropertyChangeEvent;
import java.util.List;

/**
 * 待付款的列表界面
 *
 */
public class OrderListNotPayFragment extends BaseOrderListFragment {
	
	public OrderListNotPayFragment(){
	}
	
	@Override
	protected int getType() {
		// Type code 0, the unpaid entry in the 0/1/2 order-type numbering the detail screen also
		// uses.
		return 0;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected List<DistributorOrderModel> getDataSource() {
		return App.getInstance().getService("DataCache_Service", DataCacheService.class).get("OrderList_Not_Pay");
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		super.propertyChange(event);
		
        // Other tabs' list events are ignored, so this tab reacts only to its own key.
        if("Pro_OrderList_Not_Pay".equalsIgnoreCase(event.getPropertyName())){
        	
        	closeLoading();
        	
        	getAdapter().notifyDataSetChanged();
        }
	}
	
}
