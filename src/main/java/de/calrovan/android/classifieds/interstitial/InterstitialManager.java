package de.calrovan.android.classifieds.interstitial;

import android.app.Activity;
import android.content.Context;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.model.Configuration;
import de.calrovan.android.classifieds.persistence.ConfigurationChangeAware;

/**
 * Decides which interstitials are offered and keeps a preloaded search ad ready. Settings only
 * arrive through configuration changes, so advertising stays off until the first one.
 */
public class InterstitialManager implements ConfigurationChangeAware {

    private static class SearchInterstitialHolder {

        private final Interstitial interstitial;
        private final int orientation;

        public SearchInterstitialHolder(Context context) {
            // Loading starts here, ahead of the search that will show it.
            this.interstitial = new AdvertisementInterstitial(context, Slot.SEARCH_SUBMITTED);
            this.orientation = context.getResources().getConfiguration().orientation;
        }

        public void show(Activity context) {
            // An ad loaded in another orientation is not shown, and the holder is still replaced
            // afterwards.
            if (orientation == context.getResources().getConfiguration().orientation){
                interstitial.show(context);
            }
        }

    }

    private int searchCountSinceStart = 0;
    private int searchCountBeforeInterstitial;
    private boolean advertisingEnabled;

    private SearchInterstitialHolder searchInterstitialHolder;

    @Override
    public void onConfigurationChange(Configuration configuration) {
        this.advertisingEnabled = configuration.isAdvertisingEnabled();
        this.searchCountBeforeInterstitial = configuration.getSearchCountBeforeInterstitial();
        prepareSearchInterstitialIfNeeded(false);
    }

    public Interstitial prepareInterstitial(Activity context, Slot slot) {
        // The rating request always comes first. The ad is tried only when no rating request is
        // shown.
        Interstitial interstitial = new RatingRequestInterstitial(slot);
        if (advertisingEnabled) {
            Interstitial advertisingInterstitial = new AdvertisementInterstitial(context, slot);
            interstitial = new CombinedInterstitial(interstitial, advertisingInterstitial);
        }
        return interstitial;
    }

    public void increaseSearchCount() {
        // Counting alone never loads an ad. Loading happens on the next showSearchInterstitial
        // call or configuration change.
        searchCountSinceStart++;
    }

    /**
     * @param replaceOld
     *            Set this to true to replace an existing SearchInterstitialHolder
     *            with a newly loaded one
     */
    private void prepareSearchInterstitialIfNeeded(boolean replaceOld) {
        // A negative count switches search ads off.
        boolean enabled = advertisingEnabled && searchCountBeforeInterstitial >= 0;
        if (enabled) {
            // Only handle interstitial if the count comes into reach for showing an ad to
            // the user.
            // Thereby it does not get the ad too early on first time usage after ad
            // activation.
            if (searchCountSinceStart < (searchCountBeforeInterstitial - 1)) {
                searchInterstitialHolder = null;
            } else {
                // The count is in reach for showing an ad, so load it.
                if (searchInterstitialHolder == null || replaceOld) {
                    // The application context is used because onConfigurationChange has no
                    // activity to pass.
                    searchInterstitialHolder = new SearchInterstitialHolder(Application.getContext());
                }
            }
        } else {
            searchInterstitialHolder = null;
        }
    }

    /**
     * Every time an ad is shown this method is used to load another ad for the next
     * showing so that ads are prepared before a search is started.
     */
    public void showSearchInterstitial(Activity context) {
        // With no holder, this call only prepares, and nothing is shown until a later call.
        if (searchInterstitialHolder == null) {
            prepareSearchInterstitialIfNeeded(false);
        } else {
            searchInterstitialHolder.show(context);
            // The count is never reset, so from here on every call shows an ad and loads a fresh
            // one for the next search.
            prepareSearchInterstitialIfNeeded(true);
        }
    }

}
