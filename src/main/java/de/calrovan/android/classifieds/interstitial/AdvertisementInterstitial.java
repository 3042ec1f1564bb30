/*
 * Loads and shows a DFP publisher interstitial ad for one slot. The constructor sets the slot's ad
 * unit and starts loading at once, passing the last known location with the request. show displays
 * the ad only if loading has finished, records a screen view first, and reports whether it showed.
 * Advert tracking is ignored.
 */
package de.calrovan.android.classifieds.interstitial;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.Advert;
import de.calrovan.android.classifieds.tracking.TrackerManager;

public class AdvertisementInterstitial implements Interstitial {

    private static final String TAG = AdvertisementInterstitial.class.getSimpleName();

    private final PublisherInterstitialAd dfpInterstitialAd;

    /*package*/ AdvertisementInterstitial(Context context, Slot slot) {
        dfpInterstitialAd = new PublisherInterstitialAd(context);
        dfpInterstitialAd.setAdUnitId(slot.getDFPAdUnitId());
        // Loading starts during construction so an ad may be ready by the time show is called,
        // since the request completes asynchronously.
        load();
    }

    private void load() {
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
                .setLocation(PulseFactory.getLocationSource().getLastKnownLocation())
                .build();
        dfpInterstitialAd.loadAd(adRequest);
    }

    @Override
    public boolean show(Context context) {
        boolean shown;
        // If the ad is still loading or failed to load, nothing is shown, and false lets the
        // caller carry on normally.
        if (dfpInterstitialAd.isLoaded()) {
            Log.i(TAG, "Showing DFP interstitial.");
            TrackerManager.Tracker tracker = PulseFactory.getTrackerManager().getTracker(context);
            tracker.trackScreenView(dfpInterstitialAd.getClass().getSimpleName());
            dfpInterstitialAd.show();
            shown = true;
        } else {
            Log.i(TAG, "DFP interstitial not loaded.");
            shown = false;
        }
        return shown;
    }

    @Override
    public Interstitial setTrackedAdvert(Advert advert) {
        // Do nothing
        return this;
    }

}
