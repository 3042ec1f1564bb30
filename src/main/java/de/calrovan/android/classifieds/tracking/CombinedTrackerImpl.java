/*
 * Fans each tracker call out to a fixed list of trackers, so callers talk to one TrackerImpl while
 * every backend gets the same call with the same arguments. Calls reach the trackers in the order
 * they were passed to the constructor. An exception thrown by one tracker stops the remaining
 * trackers from receiving that call.
 */
package de.calrovan.android.classifieds.tracking;

import android.app.Activity;

import de.calrovan.android.classifieds.model.Advert;

public class CombinedTrackerImpl implements TrackerImpl {

    /**
     * The varargs array itself is kept. When the constructor gets no arguments it is empty and
     * every method does nothing.
     */
    private final TrackerImpl[] trackers;

    public CombinedTrackerImpl(TrackerImpl... trackers) {
        this.trackers = trackers;
    }

    @Override
    public void dispatchLocalHits() {
        for (TrackerImpl tracker : trackers) {
            tracker.dispatchLocalHits();
        }
    }

    @Override
    public void activityStart(Activity activity) {
        for (TrackerImpl tracker : trackers) {
            tracker.activityStart(activity);
        }
    }

    @Override
    public void activityResume(Activity activity) {
        for (TrackerImpl tracker : trackers) {
            tracker.activityResume(activity);
        }
    }

    @Override
    public void activityPause(Activity activity) {
        for (TrackerImpl tracker : trackers) {
            tracker.activityPause(activity);
        }
    }

    @Override
    public void activityStop(Activity activity) {
        for (TrackerImpl tracker : trackers) {
            tracker.activityStop(activity);
        }
    }

    @Override
    public void trackScreenView(String screenName) {
        for (TrackerImpl tracker : trackers) {
            tracker.trackScreenView(screenName);
        }
    }

    @Override
    public void trackException(Activity activity, MarktException exception) {
        for (TrackerImpl tracker : trackers) {
            tracker.trackException(activity, exception);
        }
    }

    @Override
    public <E extends Enum<?> & TrackingEvent> void trackEvent(Activity activity, E eventName, String actionName, Long value, Advert advert, String rootCat) {
        // The event constant is passed through unchanged, so each tracker can still test its
        // concrete enum type or compare it by identity.
        for (TrackerImpl tracker : trackers) {
            tracker.trackEvent(activity, eventName, actionName, value, advert, rootCat);
        }
    }
}
