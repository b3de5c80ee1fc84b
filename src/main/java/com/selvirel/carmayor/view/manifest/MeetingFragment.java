/*
 * Lists pending meetings: type 0 selects the list, rows come from the cached
 * Manifest_Meeting_List, and a Manifest_Meeting event stops the spinner and redraws the adapter
 * after the base class handles shared events.
 */
package com.selvirel.carmayor.view.manifest;

import com.selvirel.carmayor.App;
import com.selvirel.carmayor.model.ManifestModel;
import com.selvirel.carmayor.service.DataCacheService;

import java.beans.PropertyChangeEvent;
import java.util.List;

public class MeetingFragment extends BaseMeetingFragment {
	@Override
	protected int getType() {
		return 0;
	}

	@Override
	protected List<ManifestModel> getDataSource() {
		return (List<ManifestModel>) App
				.getInstance()
				.getService("DataCache_Service",
						DataCacheService.class)
				.get("Manifest_Meeting_List");
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		super.propertyChange(event);
		if("Manifest_Meeting".equalsIgnoreCase(event.getPropertyName())){
			closeLoading();
			getAdapter().notifyDataSetChanged();
		}
	}
}
