/*
 * Reports app activation and deactivation to the Facebook AppEventsLogger on activity resume and
 * pause, gated by a flag taken from the remote configuration. No events, screen views or
 * exceptions are sent. The constructor does no work, so the logger is only touched from the
 * lifecycle callbacks.
 */
package de.calrovan.android.classifieds.tracking;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;

import de.calrovan.android.classifieds.model.Advert;
import de.calrovan.android.classifieds.model.Configuration;
import de.calrovan.android.classifieds.persistence.ConfigurationChangeAware;

public class FacebookTrackerImpl implements TrackerImpl, ConfigurationChangeAware {

    private static final String TAG = "FacebookTrackerImpl";

    /**
     * Starts as true, so resume and pause report to Facebook until the first configuration change
     * says otherwise.
     */
    private boolean trackingEnabled = true;

    public FacebookTrackerImpl(Context context) {
        // no implementation needed
    }

    @Override
    public void onConfigurationChange(Configuration configuration) {
        // Only affects later resume and pause calls; an activation already reported is not undone
        // here.
        trackingEnabled = configuration.isFacebookTrackingEnabled();
    }

    @Override
    public void dispatchLocalHits() {
        // no implementation needed
    }

    @Override
    public void activityStart(Activity activity) {
        // no implementation needed
    }

    @Override
    public void activityResume(Activity activity) {
        if (trackingEnabled) {
            AppEventsLogger.activateApp(activity);
        }
    }

    @Override
    public void activityPause(Activity activity) {
        if (trackingEnabled) {
            AppEventsLogger.deactivateApp(activity);
        }
    }

    @Override
    public void activityStop(Activity activity) {
        // Runs whether or not tracking is enabled. Any Exception from the logger is logged and
        // swallowed, so a logger failure does not propagate out of the stop callback.
        try {
            AppEventsLogger.onContextStop();
        } catch (Exception e) {
            Log.e(TAG, "Error closing AppEventsLogger", e);
        }
    }

    @Override
    public void trackScreenView(String screenName) {
        // no implementation needed
    }

    @Override
    public void trackException(Activity activity, MarktException exception) {
        // no implementation needed
    }

    @Override
    public <E extends Enum<?> & TrackingEvent> void trackEvent(Activity activity, E eventName, String actionName, Long value, Advert advert, String rootCat) {
        // no implementation needed
    }
}
