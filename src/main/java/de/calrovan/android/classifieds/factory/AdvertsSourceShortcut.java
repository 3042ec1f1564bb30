package de.calrovan.android.classifieds.factory;

import de.calrovan.android.classifieds.model.Advert;
import de.calrovan.android.classifieds.utils.Assert;
import de.calrovan.android.classifieds.webservice.SearchRequestSource;

import java.util.List;
import java.util.UUID;

/**
 * Bridge between different activities to share a list of adverts and to remember the position
 * just shown within another activity.
 * <p>
 * Also it can be used to provide access to the SearchRequestSource of the list of adverts
 * to fetch an additional page.
 */
public class AdvertsSourceShortcut {

    /**
     * Holds at most one shortcut. Each set replaces the previous one, so IDs handed out earlier
     * stop matching.
     */
    private AdvertsSourceShortcutBean shortcut;

    /**
     * Sets given list and return id of shortcut.
     *
     * @param adverts List of adverts which will be set, this should be the shared list between
     *                at least two activities.
     *
     * @param currentPosition Position of the item within the list which is currently shown.
     *
     * @param nextPageSearchRequestSource The request source which triggers
     *                                    loading the next page of adverts
     *
     * @return Type 4 UUID of the shortcut instance.
     */
    public UUID set(
            List<Advert> adverts,
            int currentPosition,
            SearchRequestSource nextPageSearchRequestSource
    ) {
        // A fresh random ID lets a later reader tell whether the stored shortcut is still the one
        // it was given.
        final UUID shortcutId = UUID.randomUUID();

        set(adverts, currentPosition, nextPageSearchRequestSource, shortcutId);

        return shortcutId;
    }

    /**
     * Sets the given list of adverts in the shortcut, identified with given ID.

     * @param adverts List of adverts which will be set, this should be the shared list between
     *                at least two activities.
     *
     * @param currentPosition Position of the item within the list which is currently shown.
     *
     * @param nextPageSearchRequestSource The request source which triggers
     *                                    loading the next page of adverts
     *
     * @param shortcutId Identification of the shortcut, must not be null. Call
     *                   {@link #get(java.util.UUID)} with it to retrieve the stored adverts.
     */
    public void set(
            List<Advert> adverts,
            int currentPosition,
            SearchRequestSource nextPageSearchRequestSource,
            UUID shortcutId
    ) {
        Assert.assertNotEmpty(adverts, "Adverts must not be null.");
        Assert.assertNotNull(shortcutId, "Id must not be null.");
        // The position must lie below the list size, for example 0 to 9 for ten adverts.
        Assert.assertLessThan(currentPosition, adverts.size(), null);

        // Replaces any stored shortcut regardless of its ID. The list is kept by reference so that
        // both activities share it.
        shortcut = new AdvertsSourceShortcutBean(
                adverts,
                currentPosition,
                nextPageSearchRequestSource,
                shortcutId
        );
    }

    /**
     * Returns shortcut instance which was stored by the activity calling
     * {@link #set(java.util.List, int, SearchRequestSource)}.
     * <p>
     * The shortcut will be deleted once returned, so it can be retrieved only once.
     *
     * @return Shortcut instance or null if ID does not match stored shortcut.
     */
    public AdvertsSourceShortcutBean get(UUID shortcutId) {
        final AdvertsSourceShortcutBean bean;

        // Returns null when nothing is stored, when the shortcut was already fetched, or when a
        // newer set replaced it.
        if(shortcut != null && shortcut.id.equals(shortcutId)) {
            bean = shortcut;
            // Cleared before returning, so a second get with the same ID yields null.
            clear(shortcutId);
        } else {
            bean = null;
        }

        return bean;
    }

    /**
     * Clears current shortcut so that it is not available anymore.
     *
     * @param shortcutId ID which was returned by
     *                   {@link #set(java.util.List, int, SearchRequestSource)}.
     */
    public void clear(UUID shortcutId) {
        // A stale ID does nothing, so one screen cannot wipe a newer shortcut that another screen
        // set.
        if(shortcut != null && shortcut.id.equals(shortcutId)) {
            shortcut = null;
        }
    }

    /**
     * The bean instance.
     */
    public static final class AdvertsSourceShortcutBean {

        private final List<Advert> adverts;

        private final int currentPosition;

        /**
         * The search request source which started the search and which can also
         * trigger the request of the next page.
         */
        private final SearchRequestSource nextPageSearchRequestSource;

        private final UUID id;

        /**
         * Private, so beans are only created through set, after its checks.
         */
        private AdvertsSourceShortcutBean(
                List<Advert> adverts,
                int currentPosition,
                SearchRequestSource nextPageSearchRequestSource,
                UUID shortcutId) {
            this.adverts = adverts;
            this.currentPosition = currentPosition;
            this.nextPageSearchRequestSource = nextPageSearchRequestSource;
            this.id = shortcutId;
        }

        /**
         * The list of adverts cached by this shortcut.
         */
        public final List<Advert> getAdverts() {
            return adverts;
        }

        /**
         * Position of the item the user was currently looking at (or similar...)
         */
        public final int getCurrentPosition() {
            return currentPosition;
        }

        /**
         * The search request source which started the search and which can also
         * trigger the request of the next page.
         */
        public final SearchRequestSource getNextPageSearchRequestSource() {
            return nextPageSearchRequestSource;
        }

        /**
         * Unique ID of the shortcut.
         */
        public final UUID getId() {
            return id;
        }
    }
}
