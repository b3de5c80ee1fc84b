/*
 * Feeds the shared nearby-member list the maintenance group: type 3 and the cached list under
 * "NearFriList_Mantance".
 */
package com.selvirel.carmayor.view.near;

import com.selvirel.carmayor.App;
import com.selvirel.carmayor.model.MemberModel;
import com.selvirel.carmayor.service.DataCacheService;

import java.beans.PropertyChangeEvent;
import java.util.List;

public class NearMaintenanceFragment extends BaseNeaRequirementFragment {

	@Override
	protected int getType() {
		return 3;
	}

	@Override
	protected List<MemberModel> getDataSource() {
		return (List<MemberModel>) App
				.getInstance()
				.getService("DataCache_Service",DataCacheService.class)
				.get("NearFriList_Mantance");
	}

	/**
	 * After the base handling, a "Pro_Near_Member_Mantance" event, matched ignoring case, stops
	 * loading and redraws from the cache.
	 */
	@Override
	public void propertyChange(final PropertyChangeEvent event) {
		super.propertyChange(event);

		if ("Pro_Near_Member_Mantance".equalsIgnoreCase(event
				.getPropertyName())) {
			closeLoading();
			getAdapter().notifyDataSetChanged();
		}
	}
}
