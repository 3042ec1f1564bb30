/*
 * Forwards a fixed set of tracking events to the Adjust SDK as token-only events and keeps
 * Adjust's session state in step with activity resume and pause. The constructor starts the SDK
 * from string resources and builds a map from event constant names to Adjust event tokens, and
 * trackEvent looks each incoming event up in that map. Configuration changes switch the whole SDK
 * on or off through setEnabled, so event calls made while it is disabled still reach
 * Adjust.trackEvent and the SDK decides what to do with them. Screen views, exceptions, start,
 * stop and dispatch have no Adjust counterpart here and do nothing.
 */
package de.calrovan.android.classifieds.tracking;

import android.app.Activity;
import android.content.Context;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.model.Advert;
import de.calrovan.android.classifieds.model.Configuration;
import de.calrovan.android.classifieds.persistence.ConfigurationChangeAware;
import de.calrovan.android.classifieds.utils.Assert;

import java.util.HashMap;
import java.util.Map;

public class AdjustTrackerImpl implements TrackerImpl, ConfigurationChangeAware {

    /**
     * Keyed by Enum.name() only, so the lookup does not tell apart constants from different
     * TrackingEvent enums that share a name. The map is built once in the constructor and never
     * changed afterwards.
     */
    private final Map<String, String> eventToToken;

    public AdjustTrackerImpl(Context context) {
        // App token and environment both come from string resources, so switching environment is a
        // resource change rather than a code change.
        final AdjustConfig config = new AdjustConfig(context, context.getString(R.string.ADJUST_TRACKING_APP_TOKEN), context.getString(R.string.ADJUST_TRACKING_ENVIRONMENT));
        // Adjust is configured here once per instance, and the lifecycle and event methods below
        // assume it has already been created.
        Adjust.onCreate(config);
        this.eventToToken = prepareTokensForEvents(context);
    }

    @Override
    public void onConfigurationChange(Configuration configuration) {
        // Uses the general tracking flag rather than a separate Adjust flag, so the same switch
        // that opts Google Analytics out also disables Adjust.
        Adjust.setEnabled(configuration.isTrackingEnabled());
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
        // Adjust measures sessions from paired onResume/onPause calls, so these two forwards must
        // stay matched for every activity.
        Adjust.onResume();
    }

    @Override
    public void activityPause(Activity activity) {
        Adjust.onPause();
    }

    @Override
    public void activityStop(Activity activity) {
        // no implementation needed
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
        // Only the event name is used. actionName, value, advert and rootCat are ignored, so
        // Adjust receives no label, value or category, and an event with no entry yields null from
        // the map.
        final String eventToken = eventToToken.get(eventName.name());
        // Skips unmapped events and also mapped ones whose resource string Assert.isEmpty reports
        // as empty, so a token left blank in resources silences that event without a code change.
        if (!Assert.isEmpty(eventToken)) {
            final AdjustEvent adjustEvent = new AdjustEvent(eventToken);
            Adjust.trackEvent(adjustEvent);
        }
    }

    /**
     * Builds a fresh map with 28 entries, one per listed event constant, each reading its token
     * from a string resource. An event added to TrackingEvent is not sent to Adjust until a line
     * for it is added here.
     */
    private Map<String, String> prepareTokensForEvents(Context ctx) {
        final Map<String, String> eventToToken = new HashMap<String, String>();
        eventToToken.put(TrackingEvent.AdvertEvent.Create.name(), ctx.getString(R.string.ADJUST_EVENT_TOKEN_ADVERT_CREATE));
        eventToToken.put(TrackingEvent.AdvertEvent.Edit.name(), ctx.getString(R.string.ADJUST_EVENT_TOKEN_ADVERT_EDIT));
        eventToToken.put(TrackingEvent.ContactEvent.MailSent.name(), ctx.getString(R.string.ADJUST_EVENT_TOKEN_CONTACT_MAILSENT));
        eventToToken.put(TrackingEvent.ContactEvent.OfferSubmitted.name(), ctx.getString(R.string.ADJUST_EVENT_TOKEN_CONTACT_OFFERSUBMITTED));
        eventToToken.put(TrackingEvent.ContactEvent.PhoneClicked.name(), ctx.getString(R.string.ADJUST_EVENT_TOKEN_CONTACT_PHONECLICKED));
        eventToToken.put(TrackingEvent.FeedbackEvent.FeedbackSent.name(), ctx.getString(R.string.ADJUST_EVENT_TOKEN_FEEDBACK_FEEDBACKSENT));
        eventToToken.put(TrackingEvent.MailboxEvent.ClearTrash.name(), ctx.getString(R.string.ADJUST_EVENT_TOKEN_MAILBOX_CLEARTRASH));
        eventToToken.put(TrackingEvent.MailboxEvent.MessageSent.name(), ctx.getString(R.string.ADJUST_EVENT_TOKEN_MAILBOX_MESSAGESENT));
        eventToToken.put(TrackingEvent.MailboxEvent.ThreadAction.name(), ctx.getString(R.string.ADJUST_EVENT_TOKEN_MAILBOX_THREADACTION));
        eventToToken.put(TrackingEvent.MailboxEvent.UnblockMailboxes.name(), ctx.getString(R.string.ADJUST_EVENT_TOKEN_MAILBOX_UNBLOCKMAILBOXES));
        eventToToken.put(TrackingEvent.RatingEvent.FeedbackLaunched.name(), ctx.getString(R.string.ADJUST_EVENT_TOKEN_RATINGREQUEST_FEEDBACKLAUNCHED));
        eventToToken.put(TrackingEvent.RatingEvent.Later.name(), ctx.getString(R.string.ADJUST_EVENT_TOKEN_RATINGREQUEST_LATER));
        eventToToken.put(TrackingEvent.RatingEvent.Never.name(), ctx.getString(R.string.ADJUST_EVENT_TOKEN_RATINGREQUEST_NEVER));
        eventToToken.put(TrackingEvent.RatingEvent.RatingLaunched.name(), ctx.getString(R.string.ADJUST_EVENT_TOKEN_RATINGREQUEST_RATINGLAUNCHED));
        eventToToken.put(TrackingEvent.SearchEvent.LoadMore.name(), ctx.getString(R.string.ADJUST_EVENT_TOKEN_SEARCH_LOADMORE));
        eventToToken.put(TrackingEvent.SearchEvent.Search.name(), ctx.getString(R.string.ADJUST_EVENT_TOKEN_SEARCH_SEARCH));
        eventToToken.put(TrackingEvent.UIEvent.ActionBar.name(), ctx.getString(R.string.ADJUST_EVENT_TOKEN_UI_ACTIONBAR));
        eventToToken.put(TrackingEvent.UIEvent.AdvertSwiped.name(), ctx.getString(R.string.ADJUST_EVENT_TOKEN_UI_ADVERTSWIPED));
        eventToToken.put(TrackingEvent.UIEvent.ContentRefreshed.name(), ctx.getString(R.string.ADJUST_EVENT_TOKEN_UI_CONTENTREFRESHED));
        eventToToken.put(TrackingEvent.UIEvent.ImageSwiped.name(), ctx.getString(R.string.ADJUST_EVENT_TOKEN_UI_IMAGESWIPED));
        eventToToken.put(TrackingEvent.UIEvent.NavigationMenu.name(), ctx.getString(R.string.ADJUST_EVENT_TOKEN_UI_NAVIGATIONMENU));
        eventToToken.put(TrackingEvent.UIEvent.RefreshRequested.name(), ctx.getString(R.string.ADJUST_EVENT_TOKEN_UI_REFRESHREQUESTED));
        eventToToken.put(TrackingEvent.UIEvent.SearchMenu.name(), ctx.getString(R.string.ADJUST_EVENT_TOKEN_UI_SEARCHMENU));
        eventToToken.put(TrackingEvent.UIEvent.StartPage.name(), ctx.getString(R.string.ADJUST_EVENT_TOKEN_UI_STARTPAGE));
        eventToToken.put(TrackingEvent.UserEvent.Login.name(), ctx.getString(R.string.ADJUST_EVENT_TOKEN_USER_LOGIN));
        eventToToken.put(TrackingEvent.UserEvent.Logout.name(), ctx.getString(R.string.ADJUST_EVENT_TOKEN_USER_LOGOUT));
        eventToToken.put(TrackingEvent.UserEvent.Register.name(), ctx.getString(R.string.ADJUST_EVENT_TOKEN_USER_REGISTER));
        eventToToken.put(TrackingEvent.WidgetEvent.ShortcutSaved.name(), ctx.getString(R.string.ADJUST_EVENT_TOKEN_WIDGET_SHORTCUTSAVED));
        return eventToToken;
    }

}
