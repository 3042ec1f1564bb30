/*
 * Drives an IOL measurement session from user consent and the IVW flag, and logs IOL events for
 * selected activity resumes and tracking events. activateSession keeps the session in step with
 * both inputs and runs at construction and whenever either input changes. Lifecycle and event
 * methods check isSessionActive before touching IOLSession, so nothing is logged while the session
 * is inactive. Each logged event carries an offer code built from the activity's cached short
 * name, optionally followed by an action and a root category.
 */
package de.calrovan.android.classifieds.tracking;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import de.infonline.lib.IOLEventType;
import de.infonline.lib.IOLSession;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.model.Advert;
import de.calrovan.android.classifieds.model.Configuration;
import de.calrovan.android.classifieds.model.LocalConfiguration;
import de.calrovan.android.classifieds.persistence.ConfigurationChangeAware;
import de.calrovan.android.classifieds.persistence.ConfigurationManager;
import de.calrovan.android.classifieds.persistence.SettingsChangeAware;
import de.calrovan.android.classifieds.persistence.SettingsManager;
import de.calrovan.android.classifieds.ui.AdvertDetailsActivity;
import de.calrovan.android.classifieds.ui.AdvertSearchResultsActivity;
import de.calrovan.android.classifieds.ui.ImagesActivity;
import de.calrovan.android.classifieds.ui.MarktActivity;

import java.util.HashMap;

public class InfonlineTrackerImpl implements TrackerImpl, SettingsChangeAware, ConfigurationChangeAware {

    private static final String TAG = "MarktIOL";

    private final Context context;
    private final SettingsManager settingsManager;
    private final ConfigurationManager configurationManager;
    private final LocalConfiguration localConfiguration;
    /**
     * Caches the derived screen name per activity class, so the suffix trimming runs once per
     * class.
     */
    private final HashMap<Class<?>, String> screenNames = new HashMap<Class<?>, String>();

    /**
     * isSessionActive reflects the last applied state. isSessionInitialized records that
     * initIOLSession has run once; after that, sessions are only restarted or terminated.
     */
    private boolean isSessionActive;
    private boolean isSessionInitialized = false;

    public InfonlineTrackerImpl(Context context, SettingsManager settingsManager, ConfigurationManager configurationManager, LocalConfiguration localConfiguration) {
        this.context = context;
        this.settingsManager = settingsManager;
        this.configurationManager = configurationManager;
        this.localConfiguration = localConfiguration;
        // Evaluated immediately, so a user who already accepted tracking while IVW is enabled gets
        // a session as soon as this tracker is created.
        activateSession();
    }

    /**
     * Synchronized because it is reached from the constructor and from both change listeners, and
     * it compares and then sets the two flags. It acts only when the desired state differs from
     * the current one, so repeated calls with the same inputs do nothing. Example: the first
     * switch to active calls initIOLSession, and after a later switch off and back on startSession
     * is used instead.
     */
    private synchronized void activateSession() {
        final boolean shouldSessionBeActive = settingsManager.isInfonlineTrackingAccepted() && isIvwTrackingEnabled();
        if (isSessionActive != shouldSessionBeActive) {
            if (shouldSessionBeActive) {
                if (isSessionInitialized) {
                    Log.i(TAG, "Re-starting existing IOL Session");
                    IOLSession.startSession();
                } else {
                    Log.i(TAG, "Starting new IOL Session");
                    IOLSession.initIOLSession(context, context.getString(R.string.IVW_OFFER_IDENTIFIER), false);
                    isSessionInitialized = true;
                }
            } else {
                if (isSessionInitialized) {
                    Log.i(TAG, "Terminating existing IOL Session");
                    IOLSession.terminateSession();
                }
            }
            isSessionActive = shouldSessionBeActive;
        }
    }

    private boolean isIvwTrackingEnabled() {
        final boolean result;
        // Falls back to the local setting whenever no remote configuration is available.
        if (configurationManager.isConfigurationAvailable()) {
            result = configurationManager.getConfiguration().isIVWTrackingEnabled();
        } else {
            result = localConfiguration.isIvwEnabledFallback();
        }
        return result;
    }

    @Override
    public void onSettingsChanged(SettingsManager settingsManager, String changedKey) {
        // Settings keys other than the consent key are ignored.
        if (SettingsManager.KEY_INFONLINE_TRACKING_ACCEPTED.equals(changedKey)) {
            activateSession();
        }
    }

    @Override
    public void onConfigurationChange(Configuration configuration) {
        // The passed configuration is not read directly; isIvwTrackingEnabled fetches it again
        // through the configuration manager.
        activateSession();
    }

    private String getScreenName(Activity activity) {
        String result;
        // A null activity gets "__unknown__", and that value is not cached.
        if (activity == null) {
            result = "__unknown__";
        } else {
            result = screenNames.get(activity.getClass());
            if (result == null) {
                result = activity.getClass().getSimpleName();
                // Strips the 8-character "Activity" suffix, so ImagesActivity becomes "Images". A
                // class name not ending in it is kept whole.
                if (result.endsWith("Activity")) {
                    result = result.substring(0, result.length() - 8);
                }
                screenNames.put(activity.getClass(), result);
            }
        }
        return result;
    }

    @Override
    public void dispatchLocalHits() {
        // no implementation needed
    }

    @Override
    public void activityStart(Activity activity) {
        if (isSessionActive) {
            IOLSession.onActivityStart();
        }
    }

    @Override
    public void activityResume(Activity activity) {
        // Only MarktActivity subclasses count on resume. Details, search results and images are
        // excluded, so in this class their ViewAppeared events come only from trackEvent.
        if (shouldActivityResumeTrackPI(activity)) {
            track(IOLEventType.ViewAppeared, activity);
        }
    }

    @Override
    public void activityPause(Activity activity) {
        // no implementation needed
    }

    @Override
    public void activityStop(Activity activity) {
        if (isSessionActive) {
            IOLSession.onActivityStop();
        }
    }

    private static boolean shouldActivityResumeTrackPI(Activity activity) {
        return (activity instanceof MarktActivity)
                && !(activity instanceof AdvertDetailsActivity)
                && !(activity instanceof AdvertSearchResultsActivity)
                && !(activity instanceof ImagesActivity);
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
        // Search events and advert or image swipes count as a new view, with the event name as
        // action. A content refresh carries only the category, login and logout map to IOL login
        // events, and any other event is not logged.
        if ((eventName instanceof TrackingEvent.SearchEvent)
                || (eventName == TrackingEvent.UIEvent.AdvertSwiped)
                || (eventName == TrackingEvent.UIEvent.ImageSwiped)) {
            track(IOLEventType.ViewAppeared, activity, eventName.name(), rootCat);
        } else if (eventName == TrackingEvent.UIEvent.ContentRefreshed) {
            track(IOLEventType.ViewRefreshed, activity, rootCat);
        } else if (eventName == TrackingEvent.UserEvent.Login) {
            track(IOLEventType.LoginSucceeded, activity);
        } else if (eventName == TrackingEvent.UserEvent.Logout) {
            track(IOLEventType.LoginLogout, activity);
        } // else ignore
    }

    /**
     * Example: ImagesActivity with action "ImageSwiped" and category "12" gives
     * "Images/ImageSwiped/" followed by TrackerManager.getRootCategory("12"). With both null the
     * result is just "Images".
     */
    private String getIVWCode(Activity activity, String action, String category) {
        String ivwCode = getScreenName(activity);
        if ((category != null) || (action != null)) {
            StringBuilder sb = new StringBuilder(ivwCode);
            if (action != null) {
                sb.append('/').append(action);
            }
            if (category != null) {
                sb.append('/').append(TrackerManager.getRootCategory(category));
            }
            ivwCode = sb.toString();
        }
        return ivwCode;
    }

    private void track(IOLEventType eventType, Activity activity) {
        trackIVWEvent(eventType, activity, null, null);
    }

    /**
     * This three-argument form passes its string as the category and leaves the action null, so
     * callers must pick the overload by which slot they mean.
     */
    private void track(IOLEventType eventType, Activity activity, String category) {
        trackIVWEvent(eventType, activity, null, category);
    }

    private void track(IOLEventType eventType, Activity activity, String action, String category) {
        trackIVWEvent(eventType, activity, action, category);
    }

    private void trackIVWEvent(IOLEventType eventType, Activity activity, String action, String category) {
        // The flag is checked again at send time, so events arriving after the session was
        // switched off are dropped rather than queued.
        if (isSessionActive) {
            final String offerCode = getIVWCode(activity, action, category);
            IOLSession.logEvent(eventType, offerCode, null);
        }
    }

}
