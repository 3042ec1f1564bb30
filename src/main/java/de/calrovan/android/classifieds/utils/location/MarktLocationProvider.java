/*
 * Turns the device location, or given coordinates, into a GeoObject by sending a
 * GetGeoObjectsRequest, then reports the outcome through onLocationProvided or
 * onLocationUnavailable on the main thread. A run races the location source against a timer on a
 * background executor, which reports no location after the timeout. Whichever result reaches
 * provideLocation first while completed is false decides the outcome. When the context is an
 * Activity, a failed run may instead show a retry toast, a retry dialog, or both, and the dialog
 * can restart the run. Once completed is set, later results and calls are ignored.
 */
package de.calrovan.android.classifieds.utils.location;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.Coordinates;
import de.calrovan.android.classifieds.model.GeoObject;
import de.calrovan.android.classifieds.utils.Retryable;
import de.calrovan.android.classifieds.webservice.DefaultRequestResultHandler;
import de.calrovan.android.classifieds.webservice.GetGeoObjectsRequest;
import de.calrovan.android.classifieds.webservice.RequestResultHandler;

import java.util.List;

public abstract class MarktLocationProvider {
    /**
     * How long a run waits for a location unless its options say otherwise. The location sources
     * end their requests after it.
     */
    static final int DEFAULT_TIMEOUT_MILLIS = 15000;

    private final Context context;
    private final Options options;
    private final LocationSource locationSource;

    /**
     * Set once an error toast or dialog is shown, so further failures in the same run, such as the
     * timer firing after a failed lookup, do not show a second one. The retry button and dialog
     * cancellation clear it.
     */
    private boolean errorMessageShown;
    /**
     * Once true, results and requests are ignored for the rest of this instance's life; it is
     * written only inside the runnable that runs on the main thread.
     */
    private boolean completed;

    /**
     * Fluent settings read by provideLocation and delegateLocation. The defaults are no error
     * messages, ZIPCODE precision and a 15000 ms timeout.
     */
    public static final class Options {
        private boolean showRetryDialog;
        private boolean retryDialogCancelFinishesActivity;
        private boolean showRetryToast;
        private GetGeoObjectsRequest.Precision precision = GetGeoObjectsRequest.Precision.ZIPCODE;
        private int timeout = DEFAULT_TIMEOUT_MILLIS;

        public final boolean isShowRetryDialog() {
            return showRetryDialog;
        }

        public final Options setShowRetryDialog(boolean showRetryDialog) {
            this.showRetryDialog = showRetryDialog;
            return this;
        }

        public final boolean isRetryDialogCancelFinishesActivity() {
            return retryDialogCancelFinishesActivity;
        }

        public final Options setRetryDialogCancelFinishesActivity(boolean retryDialogCancelFinishesActivity) {
            this.retryDialogCancelFinishesActivity = retryDialogCancelFinishesActivity;
            return this;
        }

        public final boolean isShowRetryToast() {
            return showRetryToast;
        }

        public Options setShowRetryToast(boolean showRetryToast) {
            this.showRetryToast = showRetryToast;
            return this;
        }

        /**
         * True when either message is enabled; with both false, a failed run ends with
         * onLocationUnavailable at once.
         */
        public boolean showErrorMessage() {
            return isShowRetryDialog() || isShowRetryToast();
        }

        public final GetGeoObjectsRequest.Precision getPrecision() {
            return precision;
        }

        public final Options setPrecision(GetGeoObjectsRequest.Precision precision) {
            this.precision = precision;
            return this;
        }

        public final int getTimeout() {
            return timeout;
        }

        public final Options setTimeout(int timeout) {
            // A zero or negative value is rejected because the value is used as the sleep before
            // the timeout result.
            if (timeout <= 0) {
                throw new IllegalArgumentException("Timeout must greater than 0.");
            }
            this.timeout = timeout;
            return this;
        }
    }

    public MarktLocationProvider(Context context, Options options) {
        if (!isMainUIThread()) {
            throw new IllegalStateException("This class must be instantiated in the app's main thread only.");
        }
        this.context = context;
        this.options = options;
        // The location source comes from PulseFactory, not from the caller.
        this.locationSource = PulseFactory.getLocationSource();
    }

    /**
     * Callback which is called if {@link MarktLocationProvider#requestLocation()}
     * successfully retrieved a GeoObject.
     *
     * @param geo geo object
     */
    abstract public void onLocationProvided(GeoObject geo);

    /**
     * Called if no geo object could be determined for the device location.
     */
    abstract public void onLocationUnavailable();

    /**
     * The method will try to retrieve the current device location and
     * return a geo object. If no geo object can be determined it may
     * show an error message and prompt the user to try again.
     * The message format and behaviour are configured via the options
     * passed to the constructor of this class.
     */
    public final void requestLocation() {
        // Retries from the dialog button pass this check because click listeners run on the main
        // thread.
        if (!isMainUIThread()) {
            throw new IllegalStateException("This class must be instantiated in the app's main thread only.");
        }

        if (!completed) {
            // Timer for this run: after options.getTimeout() ms (15000 by default) it reports no
            // geo object and no device location, and that report is ignored if a result has
            // already completed the run. An interruption only ends the sleep early, and the report
            // is then made at once.
            PulseFactory.GENERIC_EXECUTOR_POOL.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(options.getTimeout());
                    } catch (InterruptedException ex) {
                    }
                    provideLocation(null, null);
                }
            });
            // Each location from the source goes on to the geo lookup.
            locationSource.requestLocation(new LocationSource.LocationSink() {
                @Override
                public void provideLocation(Location location) {
                    delegateLocation(location);
                }
            });
        }
    }

    /**
     * Looks up the given coordinates directly. No timer runs and no device location is passed, so
     * the region store is not updated.
     */
    public final void requestLocation(final Coordinates coordinates) {
        this.delegateLocation(coordinates.getLatitude(), coordinates.getLongitude(), null);
    }

    private final void delegateLocation(final Location location) {
        this.delegateLocation(location.getLatitude(), location.getLongitude(), location);
    }

    /**
     * Skips the network lookup once the run is completed. Each of the handler's outcomes checks
     * the flag again because the run may finish while the request is in flight.
     */
    private final void delegateLocation(double latitude, double longitude, final Location deviceLocation) {
        if (!this.completed) {
            final RequestResultHandler<List<GeoObject>> resultHandler = new DefaultRequestResultHandler<List<GeoObject>>(this.context) {
                @Override
                public void handleResult(List<GeoObject> geoObjectList) {
                    if (!completed) {
                        // Only the first geo object of a non-empty list is used; a null or empty
                        // list counts as no result.
                        if (geoObjectList != null && !geoObjectList.isEmpty()) {
                            provideLocation(geoObjectList.get(0), deviceLocation);
                        } else {
                            provideLocation(null, deviceLocation);
                        }
                    }
                }

                @Override
                public void handleException(Exception e, Retryable retryable) {
                    if (!completed) {
                        // Request errors and cancelled retries are reported as no geo object,
                        // keeping the device location.
                        provideLocation(null, deviceLocation);
                    }
                }

                @Override
                protected void onRetryCancel(Exception e) {
                    if (!completed) {
                        provideLocation(null, deviceLocation);
                    }
                }
            };
            // Arguments go longitude first, then latitude, followed by the precision from the
            // options.
            final GetGeoObjectsRequest request = new
                    GetGeoObjectsRequest(
                    Double.valueOf(longitude),
                    Double.valueOf(latitude),
                    1,
                    options.precision);
            request.submit(resultHandler);
        }
    }

    private final void provideLocation(final GeoObject geo, final Location deviceLocation) {
        // The region name is cached only for ZIPCODE-precision lookups that came from a device
        // fix, so coordinate lookups and failures leave the store alone. This runs on the calling
        // thread, before the outcome is checked against completed.
        if (geo != null && deviceLocation != null && options.getPrecision() == GetGeoObjectsRequest.Precision.ZIPCODE) {
            PulseFactory.getLastLocationStore().setDeviceRegion(deviceLocation, geo.getFullName());
        }
        // Decides the outcome on the main thread. A geo object completes the run. Without one, a
        // non-Activity context or disabled messages end the run as unavailable; otherwise messages
        // are shown at most once until the flag is cleared.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (!completed) {
                    if (geo != null) {
                        completed = true;
                        onLocationProvided(geo);
                    } else {
                        if (!(context instanceof Activity) || !options.showErrorMessage()) {
                            completed = true;
                            onLocationUnavailable();
                        } else {
                            if (!errorMessageShown) {
                                final Activity activity = (Activity) context;
                                try {
                                    // showing the error messages must not crash the app
                                    if (options.isShowRetryToast()) {
                                        Toast.makeText(activity, R.string.locationProvider_text_retryToast, Toast.LENGTH_LONG).show();
                                        if (!options.isShowRetryDialog()) {
                                            completed = true;
                                            onLocationUnavailable();
                                        }
                                    }
                                    if (options.isShowRetryDialog()) {
                                        AlertDialog.Builder alertDialorBuilder = new AlertDialog.Builder(activity);
                                        alertDialorBuilder.setCancelable(true)
                                                .setMessage(R.string.locationProvider_text_retryDialog)
                                                .setPositiveButton(R.string.retryDialog_buttonRetry, new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        // Clearing the flag before retrying lets the new run
                                                        // show its messages again if it fails too.
                                                        errorMessageShown = false;
                                                        requestLocation();
                                                    }
                                                }).setNegativeButton(R.string.retryDialog_buttonCancel, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // Cancelling sends the negative button through the
                                                // cancel listener, so it behaves like a back press
                                                // or an outside tap on this cancelable dialog.
                                                dialogInterface.cancel();
                                            }
                                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                                            @Override
                                            public void onCancel(DialogInterface dialogInterface) {
                                                // With retryDialogCancelFinishesActivity set, the
                                                // activity is finished without setting completed or
                                                // calling onLocationUnavailable; otherwise the run
                                                // ends as unavailable.
                                                if (activity != null && options.retryDialogCancelFinishesActivity) {
                                                    activity.finish();
                                                } else {
                                                    completed = true;
                                                    onLocationUnavailable();
                                                }
                                                errorMessageShown = false;
                                            }
                                        });
                                        AlertDialog alertDialog = alertDialorBuilder.create();

                                        alertDialog.show();
                                    }
                                    // Reached after the toast, the dialog or both are shown; an
                                    // exception before this line leaves the flag false and the run
                                    // not completed.
                                    errorMessageShown = true;
                                } catch (Exception e) {
                                    Log.wtf(MarktLocationProvider.class.getName(), e.getMessage());
                                }
                            }
                        }
                    }
                }
            }
        };
        doOnMainUIThread(runnable);
    }

    private final boolean isMainUIThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    /**
     * Runs the outcome synchronously when already on the main thread, and otherwise posts it
     * there, as happens for the executor timer, which calls from a pool thread.
     */
    private final void doOnMainUIThread(Runnable runnable) {
        if (isMainUIThread()) {
            // already on the main thread, so run directly
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
