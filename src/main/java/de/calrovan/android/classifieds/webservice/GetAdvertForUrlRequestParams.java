/*
 * Holds the URL and plainText flag for a single-advert lookup. From them it builds either a
 * GetAdvertForUrlRequest or a search request that wraps that advert request as a one-item search
 * result.
 */
package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.model.Advert;
import de.calrovan.android.classifieds.model.IAdvertSearchResult;

public final class GetAdvertForUrlRequestParams implements RequestSource<Advert>, SearchRequestSource {

    private static final long serialVersionUID = -6123786898445865130L;

    private final String urlParam;
    /**
     * Defaults to true, matching the one-argument constructor.
     */
    private boolean plainText = true;

    public GetAdvertForUrlRequestParams(final String urlParam) {
        this.urlParam = urlParam;
    }

    public GetAdvertForUrlRequestParams(final String urlParam, final boolean plainText) {
        this.urlParam = urlParam;
        this.plainText = plainText;
    }

    public final boolean isPlainText() {
        return plainText;
    }

    public final void setPlainText(boolean plainText) {
        this.plainText = plainText;
    }

    public final String getUrlParam() {
        return urlParam;
    }

    @Override
    public final MarktRequest<Advert> createRequest() {
        // The request keeps this object by reference, so setPlainText calls made later still
        // affect it.
        return new GetAdvertForUrlRequest(this);
    }

    @Override
    public final MarktRequest<IAdvertSearchResult> createSearchRequest() {
        // Lets a single-advert lookup be used where a search is expected. RequestUtils converts
        // the advert result into a search result.
        return RequestUtils.advertToSingletonSearchRequest(new GetAdvertForUrlRequest(this));
    }
}
