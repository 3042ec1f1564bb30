/*
 * Places in the app where an interstitial can appear. Each constant pairs a string resource
 * holding its DFP ad unit id with a source name used when tracking. ADVERT_CREATED and
 * ADVERT_EDITED share one ad unit but are tracked under different names.
 */
package de.calrovan.android.classifieds.interstitial;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;

public enum Slot {

    MESSAGE_SENT(R.string.DFP_ADUNIT_ID_MESSAGE_SENT, "AdvertContact"),
    ADVERT_CREATED(R.string.DFP_ADUNIT_ID_ADVERT_SUBMITTED, "CreateAdvert"),
    ADVERT_EDITED(R.string.DFP_ADUNIT_ID_ADVERT_SUBMITTED, "EditAdvert"),
    SEARCH_SUBMITTED(R.string.DFP_ADUNIT_ID_SEARCH_SUBMITTED, "SubmitSearch");

    private final int dfpAdUnitResId;
    private final String trackedSourceName;

    private Slot(int adUnitResId, String trackedSourceName) {
        this.dfpAdUnitResId = adUnitResId;
        this.trackedSourceName = trackedSourceName;
    }

    public String getDFPAdUnitId() {
        // Resolved on every call through the application context, so the id follows the currently
        // loaded resources.
        return Application.getContext().getString(dfpAdUnitResId);
    }

    public String getTrackedSourceName() {
        return trackedSourceName;
    }

}
