/*
 * Feeds the shared nearby-member list the insurance group: type 2 and the cached list under
 * "NearFriList_Insurance".
 */
package com.selvirel.carmayor.view.near;

import com.selvirel.carmayor.App;
import com.selvirel.carmayor.model.MemberModel;
import com.selvirel.carmayor.service.DataCacheService;

import java.beans.PropertyChangeEvent;
import java.util.List;

public class NearInsuranceFragment extends BaseNeaRequirementFragment {

	@Override
	protected int getType() {
		return 2;
	}

	@Override
	protected List<MemberModel> getDataSource() {
		return (List<MemberModel>) App
				.getInstance()
				.getService("DataCache_Service",DataCacheService.class)
				.get("NearFriList_Insurance");
	}

	/**
	 * After the base handling, a "Pro_Near_Member_Insurance" event, matched ignoring case, stops
	 * loading and redraws from the cache.
	 */
	@Override
	public void propertyChange(final PropertyChangeEvent event) {
		super.propertyChange(event);

		if ("Pro_Near_Member_Insurance".equalsIgnoreCase(event
				.getPropertyName())) {
			closeLoading();
			getAdapter().notifyDataSetChanged();
		}
	}
}
