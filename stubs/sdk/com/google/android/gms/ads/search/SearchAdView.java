// Stand-in for the Mobile Ads SearchAdView: an empty FrameLayout; there is no ad service, so no ad ever loads.
package com.google.android.gms.ads.search;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;

public final class SearchAdView extends FrameLayout {

    private AdSize adSize;
    private String adUnitId;
    private SearchAdRequest request;

    public SearchAdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Kept, never filled; the code sets no ad listener to be told so. */
    public void loadAd(SearchAdRequest request) {
        this.request = request;
    }
}
