/*
 * Static checks that decide whether a location fix is usable. A fix must exist, report an accuracy
 * no worse than a limit, and be recent enough by a minute-based age limit.
 */
package de.calrovan.android.classifieds.utils.location;

import android.location.Location;

import de.calrovan.android.classifieds.utils.DateUtils;

public abstract class LocationUtils {

    public static boolean isSufficientlyAccurateAndNew(Location location, float maxAccuracyMeters, int maxAgeMinutes) {
        return location != null
                && isSufficientlyAccurate(location, maxAccuracyMeters)
                && DateUtils.isCloserThan(location.getTime(), DateUtils.MILLIS_PER_MINUTE * maxAgeMinutes);
    }

    public static boolean isSufficientlyAccurate(Location location, float maxAccuracyMeters) {
        // A fix without accuracy data always fails; a fix reporting exactly 100 m passes a 100 m
        // limit.
        return location.hasAccuracy() && location.getAccuracy() <= maxAccuracyMeters;
    }

}
