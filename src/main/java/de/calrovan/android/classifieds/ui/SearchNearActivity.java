/*
 * Finds the device's region and opens a distance-sorted advert search for it.
 * getNewNearSearchIntent is the entry point: it adds a max-active-days value of 5 to the search
 * parameters. If LastLocationStore already has a device region, it returns an intent that goes
 * straight to AdvertSearchResultsActivity. Otherwise it returns an intent to this activity that
 * carries the parameters; the activity requests a location with a 10 second timeout, shows the
 * region name for one second once it is found, and then forwards to the same search built by
 * getSearchIntent. If no location is obtained, the activity finishes.
 */
package de.calrovan.android.classifieds.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.GeoObject;
import de.calrovan.android.classifieds.ui.widget.LoadingIndicator;
import de.calrovan.android.classifieds.utils.location.MarktLocationProvider;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SearchNearActivity extends MarktActivity {

    public static final String INTENT_EXTRAS = "SearchNearActivity_IntentExtras";

    private LoadingIndicator indicator;

    public SearchNearActivity() {
        super(R.layout.search_near_indicator, R.layout.decorator_main_fixed);
        setUpIconEnabled(true);
    }

    @Override
    protected void onContentSet(Bundle savedInstanceState) {
        super.onContentSet(savedInstanceState);
        setActivityTitle(R.string.searchNearIndicator_label);
        indicator = (LoadingIndicator) findViewById(R.id.searchNearIndicator_loadingIndicator);
        // The timeout is 10000 ms. Cancelling the retry dialog finishes this activity, as
        // onLocationUnavailable below also does.
        new MarktLocationProvider(this, new MarktLocationProvider.Options() //
                .setTimeout(10000) //
                .setShowRetryDialog(true) //
                .setRetryDialogCancelFinishesActivity(true) //
        ) {
            @Override
            public void onLocationProvided(final GeoObject geo) {
                // The region's full name is used twice: it labels the indicator and it becomes the
                // geo name of the search.
                final String region = geo.getFullName();
                indicator.setLabel(SearchNearActivity.this.getString(R.string.searchNearIndicator_label_success, region));
                // After showing success message for a short period, proceed to search activity
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        forwardToSeachActivity(region);
                    }
                }, 1000);
            }

            @Override
            public void onLocationUnavailable() {
                SearchNearActivity.this.finish();
            }

        }.requestLocation();
    }

    private final void forwardToSeachActivity(final String region) {
        // Appends the search parameters that getNewNearSearchIntent stored in this activity's
        // extras. Without extras they come from EMPTY, whose map is null.
        final Intent intent = getSearchIntent(this, region, getIntentExtras().searchParams);
        startActivity(intent);
        finish();
    }

    private static final Intent getSearchIntent(final Context context, final String region, final Map<String, String> additionalSearchCriteria) {
        final Intent intent = new Intent(context, AdvertSearchResultsActivity.class);
        final AdvertSearchResultsActivity.IntentExtrasSearch intentExtras = AdvertSearchResultsActivity.IntentExtrasSearch.forSearchWithPersistentParams();
        // The search is sorted by distance and is not added to recent searches.
        intentExtras.setAddToRecentSearches(false);
        intentExtras.setSorting(context.getString(R.string.REST_SEARCH_PARAMVALUE_SORTING_BY_DISTANCE));
        intentExtras.setGeoName(region);
        Integer lastSearchedRadius = PulseFactory.getPersistentSearchParams().getLastSearchedRadius();
        // Reuses the radius of the user's last search. If none is stored, the radius is 100.
        intentExtras.setRadius(lastSearchedRadius != null ? lastSearchedRadius : 100);
        intentExtras.appendSearchParams(additionalSearchCriteria);
        intent.putExtra("AdvertSearchResultsActivity_IntentExtras", intentExtras);
        return intent;
    }

    public static final Intent getNewNearSearchIntent(final Context context, final Map<String, String> searchParams) {
        // If the device region is already known, open the search activity directly
        final String region = PulseFactory.getLastLocationStore().getDeviceRegion();
        // A null map is replaced by a new HashMap. A non-null map is used as it is, so the
        // caller's own map receives the max-active-days entry of "5".
        final Map<String, String> newSearchParams = (searchParams == null) ? new HashMap<String, String>() : searchParams;
        String maxActiveDaysParamName = Application.getContext().getString(R.string.REST_SEARCH_PARAM_MAXACTIVEDAYS);
        newSearchParams.put(maxActiveDaysParamName, String.valueOf(5));
        final Intent intent;
        // When the region is known, this activity and its location lookup are skipped entirely.
        if (region != null) {
            intent = getSearchIntent(context, region, newSearchParams);
        } else {
            intent = new Intent(context, SearchNearActivity.class);
            intent.putExtra(INTENT_EXTRAS, new IntentExtras(newSearchParams));
        }
        return intent;
    }

    private final IntentExtras getIntentExtras() {
        return getIntentExtras(getIntent());
    }

    private final IntentExtras getIntentExtras(final Intent intent) {
        // Returns EMPTY when there is no extras bundle or no entry under INTENT_EXTRAS.
        final Bundle extras = intent.getExtras();
        IntentExtras intentExtras;
        if (extras == null) {
            intentExtras = IntentExtras.EMPTY;
        } else {
            intentExtras = (IntentExtras) extras.getSerializable(INTENT_EXTRAS);
            if (intentExtras == null) {
                intentExtras = IntentExtras.EMPTY;
            }
        }
        return intentExtras;
    }

    private static final class IntentExtras implements Serializable {

        private static final long serialVersionUID = 6683446969437170998L;

        private static final IntentExtras EMPTY = new IntentExtras();

        private Map<String, String> searchParams;

        /**
         * Used only for EMPTY, which leaves searchParams null.
         */
        private IntentExtras() {}

        /**
         * @param searchParams Search parameters that are applied as search criteria
         */
        public IntentExtras(final Map<String, String> searchParams) {
            this.searchParams = searchParams;
        }

    }

}
