/*
 * Supplies device locations through the fused location API of a GoogleApiClient that starts
 * connecting as soon as the object is built. A cached last location counts only if it meets the
 * 100 meter accuracy and five minute age limits. Otherwise requestLocation waits for a pending
 * connection and retries, reports null when no connection is coming, or asks for one new fix. The
 * connecting flag, cleared by the constructor's callbacks, tracks the connect started there
 * alongside the client's own isConnecting state.
 */
package de.calrovan.android.classifieds.utils.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class GooglePlayLocationSource implements LocationSource {
    private static final float MAX_ACCURACY_METERS = 100f;
    private static final int MAX_AGE_MINUTES = 5;

    private final GoogleApiClient googleApiClient;
    private boolean connecting = false;

    public GooglePlayLocationSource(Context context) {
        // Set before build and connect so that a request made before the first callback still
        // counts as a connection in progress; any of the three callbacks clears it.
        connecting = true;
        googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

                    @Override
                    public void onConnected(Bundle connectionHint) {
                        connecting = false;
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        connecting = false;
                    }

                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        connecting = false;
                    }
                })
                .build();
        googleApiClient.connect();
    }

    @Override
    public Location getLastKnownLocation() {
        // Without a connection the fused API is not queried, and the result is treated as no
        // location.
        Location lastLocation = googleApiClient.isConnected()
                ? LocationServices.FusedLocationApi.getLastLocation(googleApiClient) : null;
        // A null location also fails this check, so the result is either a fix that passes both
        // limits or null.
        if (!LocationUtils.isSufficientlyAccurateAndNew(lastLocation, MAX_ACCURACY_METERS, MAX_AGE_MINUTES)) {
            lastLocation = null;
        }
        return lastLocation;
    }

    @Override
    public void requestLocation(final LocationSink sink) {
        Location lastLocation = getLastKnownLocation();
        if (lastLocation != null) {
            provideLocation(sink, lastLocation);
        } else if (!googleApiClient.isConnected()) {
            // While a connect is under way the sink is parked until the connect ends; if nothing
            // is connecting, the sink gets null at once rather than waiting.
            if (googleApiClient.isConnecting() || connecting) {
                requestLocationOnConnection(sink);
            } else {
                provideLocation(sink, null);
            }
        } else {
            // Asks for a single balanced-power fix, for as long as the caller waits for it.
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    googleApiClient,
                    new LocationRequest()
                            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                            .setNumUpdates(1)
                            .setExpirationDuration(MarktLocationProvider.DEFAULT_TIMEOUT_MILLIS),
                    new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            // Each fix delivered here goes straight to the sink; the request
                            // expires after DEFAULT_TIMEOUT_MILLIS, 15000 ms, which matches
                            // MarktLocationProvider's default wait.
                            sink.provideLocation(location);
                        }
                    })
                    .setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            // a failed request is reported to the sink as a null location
                            if (!status.isSuccess()) {
                                sink.provideLocation(null);
                            }
                        }
                    });
        }
    }

    /**
     * Registers connection listeners for one pending request. Each listener unregisters itself
     * before acting, so one connection event answers the sink only once, and later reconnects do
     * not repeat the request.
     */
    private void requestLocationOnConnection(final LocationSink sink) {
        final class Callbacks implements
                GoogleApiClient.ConnectionCallbacks,
                GoogleApiClient.OnConnectionFailedListener {

            void unregister() {
                googleApiClient.unregisterConnectionCallbacks(this);
                googleApiClient.unregisterConnectionFailedListener(this);
            }

            void register() {
                googleApiClient.registerConnectionFailedListener(this);
                googleApiClient.registerConnectionCallbacks(this);
            }

            @Override
            public void onConnectionFailed(ConnectionResult result) {
                unregister();
                sink.provideLocation(null);
            }

            @Override
            public void onConnectionSuspended(int cause) {
                unregister();
                // A suspension is reported like a failure, as a null location, instead of waiting
                // for the client to reconnect.
                sink.provideLocation(null);
            }

            @Override
            public void onConnected(Bundle connectionHint) {
                unregister();
                // Runs the whole request again now that the client is connected, so a fresh cached
                // fix is used if there is one, and otherwise the single-update request path is
                // taken.
                requestLocation(sink);
            }
        }

        new Callbacks().register();
    }

    /**
     * Delivers the results of the cached-fix and no-connection paths to the sink.
     */
    private void provideLocation(LocationSink sink, Location location) {
        sink.provideLocation(location);
    }
}
