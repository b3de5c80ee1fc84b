/*
 * Fills the shared nearby-member list with all requirement kinds: the base class gets type 0 and
 * the cached list stored under "NearFriList_All".
 */
package com.selvirel.carmayor.view.near;

import com.selvirel.carmayor.App;
import com.selvirel.carmayor.model.MemberModel;
import com.selvirel.carmayor.service.DataCacheService;
import com.selvirel.carmayor.view.custom.SwipeRefreshLayoutEx;

import java.beans.PropertyChangeEvent;
import java.util.List;

public class NearAllFragment extends BaseNeaRequirementFragment {
	private SwipeRefreshLayoutEx mSwipeLayout;

	private boolean mRefresh = false;

	@Override
	protected int getType() {
		return 0;
	}

	@Override
	protected List<MemberModel> getDataSource() {
		return (List<MemberModel>) App
				.getInstance()
				.getService("DataCache_Service",DataCacheService.class)
				.get("NearFriList_All");
	}

	/**
	 * After the base handling runs, only "Pro_Near_Member_All", matched ignoring case, stops the
	 * loading indicator and redraws the list from the cache.
	 */
	@Override
	public void propertyChange(final PropertyChangeEvent event) {
		super.propertyChange(event);

		if ("Pro_Near_Member_All".equalsIgnoreCase(event
				.getPropertyName())) {
			closeLoading();
			getAdapter().notifyDataSetChanged();
		}
	}
}
