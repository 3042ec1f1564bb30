package de.calrovan.android.classifieds.interstitial;

import android.content.Context;

import de.calrovan.android.classifieds.model.Advert;

/**
 * Shared by rating requests and ads. A false result from show lets callers fall through to the
 * next interstitial or stay where they are.
 */
public interface Interstitial {

    /**
     * Shows the interstitial to the user if it is safe to do so.
     *
     * @param context
     *            The context this is called from
     *
     * @return True if the interstitial was shown. False if nothing was shown that
     *         should deactivate the calling activity, such as an ad.
     */
    boolean show(Context context);

    /**
     * @param advert
     *            Set this if you want to track the shown interstitial against an
     *            advert
     * @return
     *         This interstitial
     */
    Interstitial setTrackedAdvert(Advert advert);

}
