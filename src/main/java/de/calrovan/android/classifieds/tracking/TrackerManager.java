/*
 * Routes tracking from activities to one TrackerImpl. getTracker returns the Tracker an activity
 * already owns, or makes a new one bound to that activity. Each Tracker method turns a lifecycle
 * step, exception or typed event into a TrackerImpl call that carries its bound activity. Event
 * overloads fix which label, value, advert and category go with each enum type. They then funnel
 * through one chain of trackEventInternal methods, which fills a missing category from the advert.
 */
package de.calrovan.android.classifieds.tracking;

import android.app.Activity;
import android.content.Context;
import android.support.v7.internal.widget.MarktTintContextWrapper;
import android.util.Log;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.model.Advert;
import de.calrovan.android.classifieds.model.Category;
import de.calrovan.android.classifieds.tracking.TrackingEvent.AdvertEvent;
import de.calrovan.android.classifieds.tracking.TrackingEvent.ContactEvent;
import de.calrovan.android.classifieds.tracking.TrackingEvent.FeedbackEvent;
import de.calrovan.android.classifieds.tracking.TrackingEvent.MailboxEvent;
import de.calrovan.android.classifieds.tracking.TrackingEvent.RatingEvent;
import de.calrovan.android.classifieds.tracking.TrackingEvent.SearchEvent;
import de.calrovan.android.classifieds.tracking.TrackingEvent.UIEvent;
import de.calrovan.android.classifieds.tracking.TrackingEvent.UserEvent;
import de.calrovan.android.classifieds.ui.MarktActivity;
import de.calrovan.android.classifieds.ui.TrackingActivity;

public final class TrackerManager {

    private static final String TAG = "TrackerManager";

    /**
     * Shared by every Tracker this manager creates, since Tracker is an inner class that reads it
     * from the enclosing instance.
     */
    private final TrackerImpl trackerImpl;

    public TrackerManager(final TrackerImpl trackerImpl) {
        this.trackerImpl = trackerImpl;
    }

    public void applicationStart(final Application application) {
    }

    public void dispatchLocalHits() {
        trackerImpl.dispatchLocalHits();
    }

    /**
     * Always returns a fresh Tracker; an activity that wants to keep one must store it itself,
     * which getTracker relies on for MarktActivity and TrackingActivity.
     */
    public Tracker createTracker(final Activity activity) {
        final Tracker tracker = new Tracker(activity);
        return tracker;
    }

    public Tracker getTracker(final Context context) {
        final Tracker tracker;

        // unwrap tint wrappers to reach the underlying activity
        Context ctx = context;
        // Loops because wrappers can nest; each step takes the base context until a non-wrapper
        // remains.
        while (ctx instanceof MarktTintContextWrapper) {
            ctx = ((MarktTintContextWrapper) ctx).getBaseContext();
        }

        // Activities that own a Tracker hand back that same instance, so all their calls share it.
        if (ctx instanceof MarktActivity) {
            tracker = ((MarktActivity) ctx).getTracker();
        } else if (ctx instanceof TrackingActivity) {
            tracker = ((TrackingActivity) ctx).getTracker();
        } else if (ctx instanceof Activity) {
            Log.w(TAG, "Creating tracker for unknown activity " + ctx);
            // Other activities get a new Tracker on each call, hence the warning.
            tracker = createTracker((Activity) ctx);
        } else {
            Log.w(TAG, "Creating tracker for unknown context " + ctx);
            // A non-activity context, or null, gets a Tracker without an activity: events still go
            // out with a null activity, but the four lifecycle methods throw
            // IllegalStateException.
            tracker = new Tracker(null);
        }

        return tracker;
    }

    protected static final String getAdvertId(final Advert advert) {
        return advert == null ? null : advert.getAdvertId();
    }

    /**
     * Returns null when the advert or its category is missing; otherwise the category id rendered
     * with String.valueOf.
     */
    protected static final String getAdvertCategoryId(final Advert advert) {
        final String categoryId;
        if (advert == null) {
            categoryId = null;
        } else {
            final Category category = advert.getCategory();
            categoryId = category == null ? null : String.valueOf(category
                    .getCategoryId());
        }
        return categoryId;
    }


    /**
     * Keeps the first two characters, e.g. "1234" gives "12"; a string of length 0 or 1 comes back
     * unchanged, and null throws NullPointerException.
     */
    protected static String getRootCategory(String categoryGroup) {
        return categoryGroup.length() > 1 ? categoryGroup.substring(0, 2) : categoryGroup;
    }

    /**
     * Bound to one activity for life; the private constructor means only createTracker and
     * getTracker make instances.
     */
    public final class Tracker {

        private final Activity activity;

        private Tracker(final Activity activity) {
            super();
            this.activity = activity;
        }

        /**
         * Lifecycle forwarding needs a real activity, so a Tracker built without one fails fast
         * here and in the three methods below.
         */
        public void activityStart() {
            if (activity == null) {
                throw new IllegalStateException("Cannot track activityStart without an Activity context");
            } else {
                trackerImpl.activityStart(activity);
            }
        }

        public void activityResume() {
            if (activity == null) {
                throw new IllegalStateException("Cannot track activityResume without an Activity context");
            } else {
                trackerImpl.activityResume(activity);
            }
        }

        public void activityPause() {
            if (activity == null) {
                throw new IllegalStateException("Cannot track activityPause without an Activity context");
            } else {
                trackerImpl.activityPause(activity);
            }
        }

        public void activityStop() {
            if (activity == null) {
                throw new IllegalStateException("Cannot track activityStop without an Activity context");
            } else {
                trackerImpl.activityStop(activity);
            }
        }
		
		/*
         * 
		 * trackXXX methods
		 * 
		 */

        public final void trackScreenView(final String screenName) {
            trackerImpl.trackScreenView(screenName);
        }

        /**
         * Wraps the throwable with its thread and the flag true; the non-fatal variant below
         * passes no thread and false.
         */
        public final void trackUncaughtException(final Thread thread,
                                                 final Throwable throwable) {
            final MarktException jankoException = new MarktException(thread,
                    throwable, true);
            trackerImpl.trackException(activity, jankoException);
        }

        public final void trackNonFatalException(final Throwable throwable) {
            final MarktException jankoException = new MarktException(null,
                    throwable, false);
            trackerImpl.trackException(activity, jankoException);
        }

        public final void trackEvent(final UIEvent action) {
            trackEventInternal(action, null, null);
        }

        public final void trackEvent(final UIEvent action, final String label) {
            trackEventInternal(action, label, null);
        }

        public final void trackEvent(final UIEvent action, final Advert advert) {
            trackEventInternal(action, null, null, advert);
        }

        /**
         * The search keyword becomes the label, and the category comes from the caller rather than
         * from an advert, which stays null.
         */
        public final void trackEvent(final SearchEvent action, final String categoryId, final String keyword) {
            trackEventInternal(action, keyword, null, null, categoryId);
        }

        public final void trackEvent(final UserEvent action) {
            trackEvent(action, null);
        }

        /**
         * @param action
         * @param source {@link UserEvent#LOGIN_FACEBOOK}, {@link UserEvent#LOGIN_PASSWORD}
         */
        public final void trackEvent(final UserEvent action, final String source) {
            trackEventInternal(action, source, null);
        }

        public final void trackEvent(final AdvertEvent action, final Advert advert) {
            trackEventInternal(action, null, null, advert);
        }

        public final void trackEvent(final ContactEvent action, final Advert advert) {
            trackEvent(action, advert, null);
        }

        /**
         * The label is the advert's id, or null when no advert is given; value passes through
         * unchanged.
         */
        public final void trackEvent(final ContactEvent action, final Advert advert, final Long value) {
            trackEventInternal(action, getAdvertId(advert), value, advert);
        }

        /**
         * Unlike the contact events, the label is a separately given advertId, which nothing here
         * checks against the advert.
         */
        public final void trackEvent(final RatingEvent action, final String advertId, final Advert advert) {
            trackEventInternal(action, advertId, null, advert);
        }

        public final void trackEvent(final FeedbackEvent action) {
            trackEventInternal(action, null, null);
        }

        /**
         * The root category is sent as the label and categoryId as the category, with no advert.
         */
        public final void trackEvent(TrackingEvent.WidgetEvent event, String rootCategory, String categoryId) {
            trackEventInternal(event, rootCategory, null, null, categoryId);
        }

        public final void trackEvent(final MailboxEvent action) {
            trackEventInternal(action, null, null);
        }

        public final void trackEvent(final MailboxEvent action, final String label) {
            trackEventInternal(action, label, null);
        }

        protected <E extends Enum<E> & TrackingEvent> void trackEventInternal(
                final E action, final String label, final Long value) {
            trackEventInternal(action, label, value, null, null);
        }

        protected <E extends Enum<E> & TrackingEvent> void trackEventInternal(
                final E action, final String label, final Long value,
                final Advert advert) {
            // Derives the category from the advert, so a null advert or one without a category
            // yields a null category.
            trackEventInternal(action, label, value, advert, getAdvertCategoryId(advert));
        }

        private <E extends Enum<E> & TrackingEvent> void trackEventInternal(
                final E action, final String label, final Long value,
                final Advert advert, final String category) {
            // All event overloads end here; the activity may be null for a Tracker made for a
            // non-activity context.
            trackerImpl.trackEvent(activity, action, label, value, advert, category);
        }

    }

}
