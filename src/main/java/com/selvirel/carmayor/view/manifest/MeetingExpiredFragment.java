/*
 * Lists expired meetings: type 3 selects the list, rows come from the cached
 * Manifest_Meeting_Expired_List, and a Manifest_Meeting_Expired event stops the spinner and
 * redraws the adapter after the base class handles shared events.
 */
package com.selvirel.carmayor.view.manifest;

import com.selvirel.carmayor.App;
import com.selvirel.carmayor.model.ManifestModel;
import com.selvirel.carmayor.service.DataCacheService;

import java.beans.PropertyChangeEvent;
import java.util.List;

public class MeetingExpiredFragment extends BaseMeetingFragment {
	@Override
	protected int getType() {
		return 3;
	}

	@Override
	protected List<ManifestModel> getDataSource() {
		return (List<ManifestModel>) App
				.getInstance()
				.getService("DataCache_Service",
						DataCacheService.class)
				.get("Manifest_Meeting_Expired_List");
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		super.propertyChange(event);
		if("Manifest_Meeting_Expired".equalsIgnoreCase(event.getPropertyName())){
			closeLoading();
			getAdapter().notifyDataSetChanged();
		}
	}
}
