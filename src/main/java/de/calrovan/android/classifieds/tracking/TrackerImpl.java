/*
 * Sets out what a tracking backend must handle: activity lifecycle steps, dispatch of locally held
 * hits, screen views, exceptions and enum-typed events. TrackerManager and its Tracker objects
 * forward their calls to one instance of it.
 */
package de.calrovan.android.classifieds.tracking;

import android.app.Activity;

import de.calrovan.android.classifieds.model.Advert;

public interface TrackerImpl {

    void dispatchLocalHits();

    void activityResume(final Activity activity);

    void activityPause(final Activity activity);

    void activityStop(final Activity activity);

    void activityStart(final Activity activity);

    void trackScreenView(final String screenName);

    void trackException(final Activity activity,
                        final MarktException exception);

    <E extends Enum<?> & TrackingEvent> void trackEvent(Activity activity,
                                                        final E action, final String label, final Long value,
                                                        final Advert advert, final String category);

}
