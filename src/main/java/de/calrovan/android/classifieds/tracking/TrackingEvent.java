/*
 * Defines the events a Tracker can send. Each nested enum is one group whose getCategory returns a
 * fixed category name, and the enum constant itself is the action. TrackerManager's overloads
 * accept these enums and pass them to TrackerImpl.trackEvent, whose type bound requires an enum
 * that also implements this interface.
 */
package de.calrovan.android.classifieds.tracking;

public interface TrackingEvent {

    enum MailboxEvent implements TrackingEvent {
        MessageSent,
        ThreadAction,
        ClearTrash,
        UnblockMailboxes,
        ;

        @Override
        public String getCategory() {
            return "Mailbox";
        }

        /**
         * Plain string constants rather than enum values, so they never appear in values() and can
         * only serve as label text, e.g. with the mailbox trackEvent overload that takes a label.
         */
        public static final String ACTION_TRASH = "Trash";
        public static final String ACTION_UNTRASH = "Untrash";
        public static final String ACTION_DELETE = "Delete";
        public static final String ACTION_BLOCK = "Block";
        public static final String ACTION_MARK_READ = "MarkRead";
        public static final String ACTION_MARK_UNREAD = "MarkUnread";
        public static final String ACTION_REPORT_SPAM = "ReportSpam";

    }
    
    enum WidgetEvent implements TrackingEvent {
    	ShortcutSaved,
    	;
    	
    	@Override
    	public String getCategory() {
    		return "Widget";
    	}
    }

    enum UserEvent implements TrackingEvent {
        Register,
        Login,
        Logout,
        ;

        @Override
        public String getCategory() {
            return "User";
        }

        /**
         * Label values for the login source, as documented on the UserEvent trackEvent overload
         * that takes a source.
         */
        public static final String LOGIN_PASSWORD = "Password";
        public static final String LOGIN_FACEBOOK = "Facebook";

    }

    enum SearchEvent implements TrackingEvent {
        Search,
        LoadMore,
        ;

        @Override
        public String getCategory() {
            return "Search";
        }

    }

    enum RatingEvent implements TrackingEvent {
        RatingLaunched,
        FeedbackLaunched,
        Later,
        Never,
        ;

        @Override
        public String getCategory() {
            return "RatingRequest";
        }
    }

    enum FeedbackEvent implements TrackingEvent {
        FeedbackSent,
        ;

        @Override
        public String getCategory() {
            return "Feedback";
        }
    }

    enum ContactEvent implements TrackingEvent {
        MailSent,
        PhoneClicked,
        OfferSubmitted,
        ;

        @Override
        public String getCategory() {
            return "Contact";
        }
    }

    enum AdvertEvent implements TrackingEvent {
        Create,
        Edit,
        ;

        @Override
        public String getCategory() {
            return "Advert";
        }
    }

    enum UIEvent implements TrackingEvent {
        NavigationMenu,
        SearchMenu,
        StartPage,
        ActionBar,
        AdvertSwiped,
        ImageSwiped,
        RefreshRequested,
        ContentRefreshed,
        ;

        @Override
        public String getCategory() {
            return "UI";
        }

    }

    /**
     * Each enum here returns a constant, so all actions of one enum share a category.
     */
    String getCategory();

}
