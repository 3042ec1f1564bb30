/*
 * Runs the startup sequence of remote configuration, start page and location as a chain of
 * callbacks, then finishes with a result code for the caller. initialize nests the steps so that
 * each one starts only after the previous one has reported back. A configuration failure ends the
 * chain at once with the failure code. The start-page and location outcomes are never checked, so
 * once configuration succeeds the activity always returns RESULT_OK. Pressing back at any point
 * also ends with the failure code.
 */
package de.calrovan.android.classifieds.ui;

import android.os.Bundle;
import android.os.Handler;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.Configuration;
import de.calrovan.android.classifieds.model.GeoObject;
import de.calrovan.android.classifieds.model.StartPageConfiguration;
import de.calrovan.android.classifieds.model.WebserviceFault;
import de.calrovan.android.classifieds.persistence.PersistentSearchParams;
import de.calrovan.android.classifieds.ui.widget.LoadingIndicator;
import de.calrovan.android.classifieds.utils.Assert;
import de.calrovan.android.classifieds.utils.Retryable;
import de.calrovan.android.classifieds.utils.location.MarktLocationProvider;
import de.calrovan.android.classifieds.webservice.DefaultRequestResultHandler;
import de.calrovan.android.classifieds.webservice.GetConfigurationRequest;
import de.calrovan.android.classifieds.webservice.GetGeoObjectsRequest;
import de.calrovan.android.classifieds.webservice.GetStartPageConfigurationRequest;
import de.calrovan.android.classifieds.webservice.RequestResultHandler;

public class InitializingActivity extends ToolbarActivity {

    /**
     * Holds the last searched region and radius; initializeLocation reads it to decide whether to
     * look up the location, and writes to it when a location is found.
     */
    private final PersistentSearchParams persistentSearchParams = PulseFactory.getPersistentSearchParams();
    private LoadingIndicator indicator;

    /**
     * Result code returned to the caller when configuration fails or the user presses back;
     * success returns RESULT_OK.
     */
    public static final int RESULT_CODE_CONFIGURATION_FAILED = 43;

    @Override
    public final void onContentSet(final Bundle savedInstanceState) {
        super.onContentSet(savedInstanceState);

        indicator = (LoadingIndicator) findViewById(R.id.initializingIndicator_loadingIndicator);

        // The startup screen offers no up or home navigation, so both are switched off here before
        // the chain starts.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);

        initialize();
    }

    public InitializingActivity() {
        super(R.layout.decorator_nonavigation_fixed, R.layout.initializing_indicator);
    }

    /**
     * Passes on the configuration outcome, but the start-page and location outcomes are ignored,
     * and the chain reports true once it reaches the end.
     */
    private final void initialize() {
        initializeConfiguration(new InitializationCallback() {
            @Override
            public void onComplete(final boolean success) {
                if (!success) {
                    InitializingActivity.this.onComplete(false);
                } else {
                    initializeStartPage(new InitializationCallback() {
                        @Override
                        public void onComplete(final boolean success) {
                            initializeLocation(new InitializationCallback() {
                                @Override
                                public void onComplete(final boolean success) {
                                    InitializingActivity.this.onComplete(true);
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    private final void initializeConfiguration(
            final InitializationCallback callback) {
        // Stores the fetched configuration in the shared configuration manager before signalling
        // success, so later steps can read it.
        new GetConfigurationRequest().submit(
                new DefaultRequestResultHandler<Configuration>(this) {

                    @Override
                    public void handleResult(final Configuration result) {
                        PulseFactory.getConfigurationManager().setConfiguration(result);
                        callback.onComplete(true);
                    }

                    // The retry-cancel and error-dialog overrides both report failure, which makes
                    // initialize finish with RESULT_CODE_CONFIGURATION_FAILED.
                    @Override
                    protected void onRetryCancel(final Exception exception) {
                        callback.onComplete(false);
                    }

                    @Override
                    protected void onErrorDialogDismissed(final WebserviceFault webserviceFault) {
                        callback.onComplete(false);
                    }
                });
    }

    private final void initializeStartPage(final InitializationCallback callback) {
        // Completes on result, exception or fault alike. The fetched StartPageConfiguration is not
        // stored here, and the retry handle is not used.
        new GetStartPageConfigurationRequest().submit(
                new RequestResultHandler<StartPageConfiguration>() {
                    @Override
                    public void handleResult(final StartPageConfiguration result) {
                        callback.onComplete(true);
                    }

                    @Override
                    public void handleException(final Exception ex, final Retryable retry) {
                        callback.onComplete(false);
                    }

                    @Override
                    public void handleError(final WebserviceFault error) {
                        callback.onComplete(false);
                    }
                });
    }

    private final void initializeLocation(final InitializationCallback callback) {
        // If a region was saved by an earlier search, no location lookup is made and the step
        // completes at once.
        if (Assert.isNotEmpty(persistentSearchParams.getLastSearchedRegion())) {
            callback.onComplete(true);
        } else {
            indicator.setLabel(R.string.initializingIndicator_label_initializingLocation);

            // The lookup runs without a retry dialog, at zip-code precision, with a timeout of
            // 2000 passed to the provider options.
            new MarktLocationProvider(this, new MarktLocationProvider.Options()
                    .setShowRetryDialog(false)
                    .setPrecision(GetGeoObjectsRequest.Precision.ZIPCODE)
                    .setTimeout(2000)) {
                @Override
                public void onLocationUnavailable() {
                    indicator.setLabel(R.string.initializingIndicator_label_initializingLocation_failure);

                    // The failure label stays visible for 150 ms before the chain goes on.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            callback.onComplete(false);
                        }
                    }, 150l);
                }

                @Override
                public void onLocationProvided(final GeoObject location) {
                    String zipcode = location.getFullName();

                    indicator.setLabel(getResources().getString(
                            R.string.initializingIndicator_label_initializingLocation_success,
                            zipcode));

                    // With no saved radius, 100 is used; for example a lookup that finds a zip
                    // code on a first run stores that zip code with radius 100.
                    Integer radius = persistentSearchParams.getLastSearchedRadius();
                    if (radius == null) {
                        radius = 100;
                    }

                    persistentSearchParams.setLastSearchedRegionAndRadius(zipcode, radius);

                    // Waits 250 ms so the success label showing the zip code can be read before
                    // the activity finishes.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            callback.onComplete(true);
                        }
                    }, 250l);
                }
            }.requestLocation();
        }
    }

    private interface InitializationCallback {
        void onComplete(boolean success);
    }

    /**
     * Every path through the chain, and the back button, ends here; setResult is called before
     * finish so the caller receives the code.
     */
    private void onComplete(final boolean success) {
        setResult(success ? RESULT_OK : RESULT_CODE_CONFIGURATION_FAILED);
        finish();
    }

    @Override
    public final void onBackPressed() {
        onComplete(false);
    }
}
