/*
 * Chains several interstitials and shows at most one of them. Candidates are tried in constructor
 * order, and a tracked advert is forwarded to every candidate.
 */
package de.calrovan.android.classifieds.interstitial;

import android.content.Context;

import de.calrovan.android.classifieds.model.Advert;

public class CombinedInterstitial implements Interstitial {

    private final Interstitial[] candidates;

    /*package*/ CombinedInterstitial(Interstitial...candidates) {
        this.candidates = candidates;
    }

    @Override
    public boolean show(Context context) {
        boolean shown = false;
        for (Interstitial candidate : candidates) {
            boolean candidateShown = candidate.show(context);
            if (candidateShown) {
                shown = true;
                // Stopping at the first success keeps two interstitials from appearing for one
                // event, so later candidates are not asked at all.
                break;
            }
        }
        return shown;
    }

    @Override
    public Interstitial setTrackedAdvert(Advert advert) {
        for (Interstitial candidate : candidates) {
            candidate.setTrackedAdvert(advert);
        }
        return this;
    }

}
