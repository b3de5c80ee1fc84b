/*
 * Completed-orders tab: reads its rows from the data cache under the completed key, and when its
 * list event arrives it closes the loading view and has the adapter redraw from the cache.
 */
package com.selvirel.carmayor.view.order;

import com.selvirel.carmayor.App;
import com.selvirel.carmayor.model.DistributorOrderModel;
import com.selvirel.carmayor.service.DataCacheService;

import java.beans.PropertyChangeEvent;
import java.util.List;

/**
 * 已完成的列表界面
 *
 */
public class OrderListCompletedFragment extends BaseOrderListFragment {

	public OrderListCompletedFragment(){
		
	}
	
	@Override
	protected int getType() {
		// Type code 2, the completed entry in the 0/1/2 order-type numbering the detail screen
		// also uses.
		return 2;
	}
	
	@Override
	protected List<DistributorOrderModel> getDataSource() {
		return App.getInstance().getService("DataCache_Service", DataCacheService.class).get("OrderList_Complete");
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		super.propertyChange(event);
		
        // Other tabs' list events are ignored, so this tab reacts only to its own key.
        if("Pro_OrderList_Complete".equalsIgnoreCase(event.getPropertyName())){
        	
        	closeLoading();
        	
        	getAdapter().notifyDataSetChanged();
        }
	}
}
