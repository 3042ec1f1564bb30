package de.calrovan.android.classifieds.utils.location;

import android.location.Location;

/**
 * Implementations return null instead of a stale or inaccurate fix. Callers treat null from either
 * method as no usable location.
 */
public interface LocationSource {

    /**
     * Returns the last known location if it is sufficiently
     * accurate and new.
     *
     * @return location or null
     */
    Location getLastKnownLocation();

    /**
     * Provides current device location to the passed sink.
     *
     * A sufficiently accurate and new last known location is delivered
     * right away; otherwise a new location is requested.
     *
     * @param sink location sink to provide results to
     */
    void requestLocation(LocationSink sink);

    /**
     * This interface accepts the location from the {@link LocationSource}.
     */
    interface LocationSink {

        /**
         * Accepts location and decides what to do with it. If location is
         * null it should be taken as a value that could not be resolved
         * and an appropriate handling should be taken.
         *
         * @param location device location (may be null)
         */
        void provideLocation(Location location);
    }
}
