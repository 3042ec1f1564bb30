/*
 * Adapts the shared RatingRequestManager to the Interstitial contract. show delegates to engage
 * with the slot's tracked source name and whichever advert was set last.
 */
package de.calrovan.android.classifieds.interstitial;

import android.content.Context;

import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.Advert;

public class RatingRequestInterstitial implements Interstitial {

    private final RatingRequestManager ratingRequestManager = PulseFactory.getRatingRequestManager();

    private final Slot slot;
    /**
     * Stays null until setTrackedAdvert is called, and is handed to the manager unchanged.
     */
    private Advert trackedAdvert;

    /*package*/ RatingRequestInterstitial(Slot slot) {
        this.slot = slot;
    }

    @Override
    public boolean show(Context context) {
        return ratingRequestManager.engage(context, slot.getTrackedSourceName(), trackedAdvert);
    }

    @Override
    public Interstitial setTrackedAdvert(Advert advert) {
        this.trackedAdvert = advert;
        return this;
    }

}
