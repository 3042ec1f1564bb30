/*
 * Combines two location sources, asking the Google Play source first and falling back to the
 * legacy source only when the first yields no location. This holds both for the cached last
 * location and for a fresh request.
 */
package de.calrovan.android.classifieds.utils.location;

import android.location.Location;

public class CombinedLocationSource implements LocationSource {
    private final LegacyLocationSource legacyLocationSource;
    private final GooglePlayLocationSource googlePlayLocationSource;

    public CombinedLocationSource(LegacyLocationSource legacyLocationSource,
                                  GooglePlayLocationSource googlePlayLocationSource) {
        this.legacyLocationSource = legacyLocationSource;
        this.googlePlayLocationSource = googlePlayLocationSource;
    }

    @Override
    public Location getLastKnownLocation() {
        Location lastKnownLocation = googlePlayLocationSource.getLastKnownLocation();
        if (lastKnownLocation == null) {
            lastKnownLocation = legacyLocationSource.getLastKnownLocation();
        }
        return lastKnownLocation;
    }

    @Override
    public void requestLocation(final LocationSink sink) {
        // The wrapping sink turns a null from the Google Play source into a second request on the
        // legacy source, so the caller's sink receives the legacy result, which may itself be
        // null.
        googlePlayLocationSource.requestLocation(new LocationSink() {
            @Override
            public void provideLocation(Location location) {
                if (location == null) {
                    legacyLocationSource.requestLocation(sink);
                } else {
                    sink.provideLocation(location);
                }
            }
        });
    }
}
