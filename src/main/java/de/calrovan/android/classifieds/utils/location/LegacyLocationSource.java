/*
 * Obtains locations from the platform LocationManager, trying GPS first and then the network
 * provider. A cached fix is accepted if its accuracy is within 100 meters and it is no older than
 * five minutes for GPS or two minutes for network. Otherwise requestLocation listens on every
 * enabled provider until the first fix arrives or the shared default timeout removes the listener.
 */
package de.calrovan.android.classifieds.utils.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class LegacyLocationSource implements LocationSource {
    /**
     * The network age limit is tighter than the GPS one: a 50 m fix taken three minutes ago is
     * accepted from GPS but rejected from the network provider, giving null if GPS had nothing
     * usable.
     */
    private static final int MAX_GPS_AGE_MINUTES = 5;
    private static final int MAX_NETWORK_AGE_MINUTES = 2;
    private static final float MAX_ACCURACY_METERS = 100f;

    private final LocationManager locationManager;

    public LegacyLocationSource(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public Location getLastKnownLocation() {
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        Location location;

        // Disabled providers are skipped entirely, so with both off the result is null without
        // reading the manager's cache.
        if (gpsEnabled) {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (LocationUtils.isSufficientlyAccurateAndNew(location, MAX_ACCURACY_METERS, MAX_GPS_AGE_MINUTES)) {
                return location;
            }
        }
        if (networkEnabled) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (LocationUtils.isSufficientlyAccurateAndNew(location, MAX_ACCURACY_METERS, MAX_NETWORK_AGE_MINUTES)) {
                return location;
            }
        }
        return null;
    }

    @Override
    public final void requestLocation(final LocationSink sink) {
        Location location = getLastKnownLocation();
        if (location != null) {
            sink.provideLocation(location);
        } else {
            // The same listener is registered with both providers. The first fix from either goes
            // to the sink, and removeUpdates then detaches the listener from all of them, so later
            // fixes are not passed on.
            LocationListener locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    sink.provideLocation(location);
                    locationManager.removeUpdates(this);
                }

                @Override
                public void onStatusChanged(String s, int i, Bundle bundle) {
                }

                @Override
                public void onProviderEnabled(String s) {
                }

                @Override
                public void onProviderDisabled(String s) {
                }
            };

            boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // If neither provider is enabled, nothing is registered and this source never calls
            // the sink.
            if (networkEnabled) {
                // A minTime and minDistance of 0 ask for updates as soon as the provider has them.
                // This overload delivers callbacks on the calling thread's Looper, so
                // requestLocation must run on a thread that has one, such as the main thread.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
            }
            if (gpsEnabled) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
            }
            // The caller stops waiting after its timeout, so the listener is removed then even
            // without a fix.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                // If no fix arrives in time, the sink is never called from here: the removal after
                // DEFAULT_TIMEOUT_MILLIS only stops listening, and the caller's own timeout must
                // report the missing location.
                @Override
                public void run() {
                    locationManager.removeUpdates(locationListener);
                }
            }, MarktLocationProvider.DEFAULT_TIMEOUT_MILLIS);
        }
    }
}
