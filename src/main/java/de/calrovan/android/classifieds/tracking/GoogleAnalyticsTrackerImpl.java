/*
 * Sends screen views, exceptions and events to Google Analytics through a single Tracker and
 * attaches custom dimensions for category, root category, IVW consent, search result layout and
 * app type. On activity start it reports to GoogleAnalytics, sets or clears the user id and sends
 * a screen view, while resume only updates the current screen name. Remote configuration opts the
 * whole GoogleAnalytics instance in or out. Settings changes refresh the cached IVW consent string
 * that every hit carries. Search layout data is read from the persisted search parameters each
 * time a search event is sent.
 */
package de.calrovan.android.classifieds.tracking;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.Advert;
import de.calrovan.android.classifieds.model.Configuration;
import de.calrovan.android.classifieds.model.LocalConfiguration;
import de.calrovan.android.classifieds.persistence.ConfigurationChangeAware;
import de.calrovan.android.classifieds.persistence.PersistentSearchParams;
import de.calrovan.android.classifieds.persistence.SettingsChangeAware;
import de.calrovan.android.classifieds.persistence.SettingsManager;
import de.calrovan.android.classifieds.persistence.User;
import de.calrovan.android.classifieds.webservice.RestClientManager;

import java.util.Locale;
import java.util.regex.Pattern;

public class GoogleAnalyticsTrackerImpl implements TrackerImpl, ConfigurationChangeAware, SettingsChangeAware {

    /** Index of the CustomDimension slot that stores the category ID */
    private static final int CUSTOM_DIMENSION_CATEGORY = 1;

    /** Index of the CustomDimension slot that stores the root category name */
    private static final int CUSTOM_DIMENSION_ROOT_CATEGORY = 2;

    /** Index of the CustomDimension slot that stores the information if IVW tracking is enabled in the app/this session */
    private static final int CUSTOM_DIMENSION_IVW_ENABLED = 3;

    /** Index of the CustomDimension slot that stores the information about the current search results layout */
    private static final int CUSTOM_DIMENSION_RESULTS_LAYOUT = 4;

    /** Index of the CustomDimension slot that stores the app type derived from the rest client id. */
    private static final int CUSTOM_DIMENSION_APP_TYPE = 5;

    private final GoogleAnalytics googleAnalytics;
    private final Tracker gaTracker;
    private final PersistentSearchParams persistentSearchParams;
    private final LocalConfiguration localConfiguration;
    /**
     * Holds "true" or "false" after the first settings change and is null before it. That value is
     * sent as dimension 3 on every screen view, exception and event hit.
     */
    private String isIVWTrackingEnabled;
    private final String appType;

    public GoogleAnalyticsTrackerImpl(Context ctx, RestClientManager restClientManager) {
        // Shared objects from PulseFactory. The local configuration is read on each event to
        // decide whether the app-type dimension is attached.
        persistentSearchParams = PulseFactory.getPersistentSearchParams();
        localConfiguration = PulseFactory.getLocalConfiguration();

        googleAnalytics = GoogleAnalytics.getInstance(ctx);

        // From here on, hits from this tracker have the IP anonymized and advertising id
        // collection switched on.
        gaTracker = googleAnalytics.newTracker(ctx.getString(R.string.ANALYTICS_ID));
        gaTracker.setAnonymizeIp(true);
        gaTracker.enableAdvertisingIdCollection(true);

        googleAnalytics.getLogger().setLogLevel(0);

        // Computed once here, so a later change of the rest client id is not reflected in the
        // app-type dimension.
        appType = getAppType(restClientManager);
    }

    /**
     * The pattern is matched case-sensitively before lowercasing and removes every occurrence, not
     * just a prefix. For example, "marktandroid-Tablet-v4.1" becomes "-Tablet-" and then
     * "-tablet-", whereas an upper-case "MarktAndroid" would be kept and only lowercased.
     */
    private static String getAppType(RestClientManager restClientManager) {
        // strip app name and version parts from rest client id
        return Pattern.compile("(marktandroid|v[\\d\\.]+)")
                .matcher(restClientManager.getRestClientId())
                .replaceAll("")
                .toLowerCase(Locale.ENGLISH);
    }

    private static String getGAScreenName(Activity activity) {
        // Uses the unqualified class name, e.g. "ImagesActivity", without trimming any suffix.
        return (activity == null) ? null : activity.getClass().getSimpleName();
    }

    @Override
    public void onConfigurationChange(Configuration configuration) {
        // The opt-out is the inverse of the configuration flag and applies to the whole
        // GoogleAnalytics instance, not only this tracker.
        googleAnalytics.setAppOptOut(!configuration.isTrackingEnabled());
    }

    /**
     * Runs for every settings key, not only the consent key, so the cached string is refreshed on
     * any settings change.
     */
    @Override
    public void onSettingsChanged(SettingsManager settingsManager, String changedKey) {
        // keep tracking status cached for the custom dimension
        isIVWTrackingEnabled = Boolean.toString(settingsManager.isInfonlineTrackingAccepted());
    }

    @Override
    public void dispatchLocalHits() {
        googleAnalytics.dispatchLocalHits();
    }

    @Override
    public void activityStart(Activity activity) {
        googleAnalytics.reportActivityStart(activity);
        final User user = PulseFactory.getUserManager().getUser();
        // The user id is set before the screen view below so that hit carries the current user. A
        // logged-out user clears it by setting null.
        gaTracker.set("&uid", (user.isLoggedIn() ? String.valueOf(user.getLoginUserId()) : null));
        trackScreenView(getGAScreenName(activity));
    }

    @Override
    public void activityResume(Activity activity) {
        // Only sets the screen name without sending a hit, so later event hits are attributed to
        // the resumed activity.
        gaTracker.setScreenName(getGAScreenName(activity));
    }

    @Override
    public void activityPause(Activity activity) {
        // no implementation needed
    }

    @Override
    public void activityStop(Activity activity) {
        googleAnalytics.reportActivityStop(activity);
    }

    @Override
    public void trackScreenView(String screenName) {
        gaTracker.setScreenName(screenName);
        HitBuilders.ScreenViewBuilder hitBuilder = new HitBuilders.ScreenViewBuilder();
        hitBuilder.setCustomDimension(CUSTOM_DIMENSION_IVW_ENABLED, isIVWTrackingEnabled);
        gaTracker.send(hitBuilder.build());
    }

    @Override
    public void trackException(Activity activityUnused, MarktException exception) {
        HitBuilders.ExceptionBuilder hitBuilder = new HitBuilders.ExceptionBuilder();
        hitBuilder.setDescription(exception.getOneLineDescription());
        hitBuilder.setFatal(exception.isFatal());
        hitBuilder.setCustomDimension(CUSTOM_DIMENSION_IVW_ENABLED, isIVWTrackingEnabled);
        gaTracker.send(hitBuilder.build());
        // A fatal exception is dispatched at once, so the hit is handed over while the process
        // still runs rather than being left in the local queue.
        if (exception.isFatal()) {
            dispatchLocalHits();
        }
    }

    @Override
    public <E extends Enum<?> & TrackingEvent> void trackEvent(Activity activityUnused, E eventName, String actionName, Long value, Advert advert, String categoryId) {
        // Category comes from the event's getCategory(), the action is the enum constant name and
        // actionName becomes the label.
        HitBuilders.EventBuilder hitBuilder = new HitBuilders.EventBuilder(eventName.getCategory(), eventName.name());
        hitBuilder.setLabel(actionName);
        if (value != null) {
            hitBuilder.setValue(value);
        }
        // Dimensions 1 and 2 are set only when a category id is given; dimension 2 is derived from
        // it by TrackerManager.getRootCategory.
        if (categoryId != null) {
            hitBuilder.setCustomDimension(CUSTOM_DIMENSION_CATEGORY, categoryId);
            hitBuilder.setCustomDimension(CUSTOM_DIMENSION_ROOT_CATEGORY, TrackerManager.getRootCategory(categoryId));
        }
        hitBuilder.setCustomDimension(CUSTOM_DIMENSION_IVW_ENABLED, isIVWTrackingEnabled);
        // Only search events carry the results-layout dimension.
        if (eventName instanceof TrackingEvent.SearchEvent) {
            hitBuilder.setCustomDimension(CUSTOM_DIMENSION_RESULTS_LAYOUT, buildResultsLayout());
        }
        if (localConfiguration.isCustomDimensionAppTypeEnabled()) {
            hitBuilder.setCustomDimension(CUSTOM_DIMENSION_APP_TYPE, appType);
        }
        gaTracker.send(hitBuilder.build());
    }

    private String buildResultsLayout() {
        final StringBuilder layout = new StringBuilder();
        // Produces a fixed three-part string. For one-column results with image loading off, it
        // gives "SC=1,DL=" followed by the detail level's constant name and ",LI=0".
        layout.append("SC=").append(persistentSearchParams.isOneColumnPreferred() ? "1" : "0").append(',');
        layout.append("DL=").append(persistentSearchParams.getResultDetailLevel().name()).append(',');
        layout.append("LI=").append(persistentSearchParams.isLoadResultImages() ? "1" : "0");
        return layout.toString();
    }

}
