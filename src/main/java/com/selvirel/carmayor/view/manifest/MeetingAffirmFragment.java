/*
 * Supplies type code 1 and the "Manifest_Meeting_Affirm_List" cache to the shared list screen. It
 * redraws when the "Manifest_Meeting_Affirm" event fires, after the base class has handled any
 * error events.
 */
package com.selvirel.carmayor.view.manifest;

import com.selvirel.carmayor.App;
import com.selvirel.carmayor.model.ManifestModel;
import com.selvirel.carmayor.service.DataCacheService;

import java.beans.PropertyChangeEvent;
import java.util.List;

/**
 * 会见确认fragment
 */
public class MeetingAffirmFragment extends BaseMeetingFragment {

    @Override
    protected int getType() {
        return 1;
    }

    @Override
    protected List<ManifestModel> getDataSource() {
        return (List<ManifestModel>) App.getInstance().getService("DataCache_Service", DataCacheService.class)
                .get("Manifest_Meeting_Affirm_List");
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        super.propertyChange(evt);
        // On this event the spinners stop and the adapter rereads the cached list, which the
        // service must already have updated.
        if ("Manifest_Meeting_Affirm".equalsIgnoreCase(evt.getPropertyName())) {
            closeLoading();
            getAdapter().notifyDataSetChanged();
        }
    }
}
