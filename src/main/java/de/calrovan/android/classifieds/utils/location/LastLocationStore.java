package de.calrovan.android.classifieds.utils.location;

import android.location.Location;

/**
 * Caches the region name for a device location, and keeps it only while the device stays near that
 * location.
 */
public class LastLocationStore {
    private static final float MAX_DISTANCE_METERS = 500f;
    private static final float MAX_ACCURACY_METERS = 100f;
    private static final int MAX_AGE_MINUTES = 5;

    private final LocationSource locationSource;

    private String lastGeoName;
    private Location lastLocation;

    public LastLocationStore(LocationSource locationSource) {
        this.locationSource = locationSource;
    }

    /**
     * Returns the full name of the region from the device for the
     * last known location. If the method returns null then the location
     * is unknown or there was no location set.
     *
     * @return the region or null if the location is not known
     */
    public String getDeviceRegion() {
        // saves values on the stack to avoid races with concurrent
        // calls to setDeviceRegion method by other threads
        String geoName = lastGeoName;
        Location location = lastLocation;
        if (geoName == null || location == null) {
            // There was no setDeviceRegion call
            geoName = null;
        } else {
            Location lastKnownLocation = locationSource.getLastKnownLocation();
            if (lastKnownLocation == null) {
                // Nope we still can't get a location useful to us
                geoName = null;
            } else if (!(location.distanceTo(lastKnownLocation) < MAX_DISTANCE_METERS)
                    || !LocationUtils.isSufficientlyAccurateAndNew(lastKnownLocation, MAX_ACCURACY_METERS, MAX_AGE_MINUTES)) {
                // The location changed or is updated and we need to update the name
                geoName = null;
            }
        }

        return geoName;
    }

    /**
     * Not synchronized. Readers copy both fields first, but they can still see a new location
     * paired with the old name.
     */
    public void setDeviceRegion(Location location, String geoName) {
        lastLocation = location;
        lastGeoName = geoName;
    }
}
