/*
 * Feeds the shared nearby-member list the car-buying group: type 1 and the cached list under
 * "NearFriList_ByCar".
 */
package com.selvirel.carmayor.view.near;

import com.selvirel.carmayor.App;
import com.selvirel.carmayor.model.MemberModel;
import com.selvirel.carmayor.service.DataCacheService;

import java.beans.PropertyChangeEvent;
import java.util.List;

public class NearBuyCarFragment extends BaseNeaRequirementFragment {


	@Override
	protected int getType() {
		return 1;
	}

	@Override
	protected List<MemberModel> getDataSource() {
		return (List<MemberModel>) App.getInstance()
				.getService("DataCache_Service",DataCacheService.class)
				.get("NearFriList_ByCar");
	}

	/**
	 * After the base handling, a "Pro_Near_Member_By_Car" event, matched ignoring case, stops
	 * loading and redraws from the cache.
	 */
	@Override
	public void propertyChange(final PropertyChangeEvent event) {
		super.propertyChange(event);

		if ("Pro_Near_Member_By_Car".equalsIgnoreCase(event
				.getPropertyName())) {
			closeLoading();
			getAdapter().notifyDataSetChanged();
		}
	}
}
