// Stand-in for Play services' LocationServices: the fused location API hands on to the platform's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class LocationServices {

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>();

    public static final FusedLocationProviderApi FusedLocationApi = new PlatformFusedLocationApi();

    private LocationServices() {
    }

    private static final class PlatformFusedLocationApi implements FusedLocationProviderApi {

        private static final int STATUS_SUCCESS = 0;
        private static final int STATUS_ERROR = 13;

        private static LocationManager locationManager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        /** The newest fix any enabled provider knows; null while the client is not connected. */
        @Override
        public Location getLastLocation(GoogleApiClient client) {
            if (!client.isConnected()) {
                return null;
            }
            LocationManager manager = locationManager(client);
            Location newest = null;
            // Reads only the platform's cached fixes of enabled providers. The SDK's fused
            // provider keeps its own last location.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            return newest;
        }

        /** Served by the network provider, else GPS, until the request expires; fails when the client is not connected or neither is enabled. */
        @Override
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, final LocationRequest request,
                final LocationListener listener) {
            final LocationManager manager = locationManager(client);
            // The request's priority is ignored: network is chosen whenever it is enabled, else
            // GPS. The SDK picks sources by priority.
            String provider = null;
            if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                provider = LocationManager.NETWORK_PROVIDER;
            } else if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                provider = LocationManager.GPS_PROVIDER;
            }
            if (!client.isConnected() || provider == null) {
                return new PendingResult<Status>(new Status(STATUS_ERROR));
            }
            final android.location.LocationListener updates = new android.location.LocationListener() {
                private int remaining = request.numUpdates;

                @Override
                public void onLocationChanged(Location location) {
                    if (--remaining <= 0) {
                        manager.removeUpdates(this);
                    }
                    listener.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            // Updates arrive on the main looper. The SDK delivers them on the calling thread's
            // looper, which must already be prepared.
            manager.requestLocationUpdates(provider, 0L, 0f, updates, Looper.getMainLooper());
            if (request.expirationDuration < Long.MAX_VALUE) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        manager.removeUpdates(updates);
                    }
                }, request.expirationDuration);
            }
            return new PendingResult<Status>(new Status(STATUS_SUCCESS));
        }
    }
}
