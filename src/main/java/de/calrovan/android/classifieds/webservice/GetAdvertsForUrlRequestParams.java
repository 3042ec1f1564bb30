/*
 * Adds a URL to the shared adverts-list settings and builds a GetAdvertsForUrlRequest from itself.
 */
package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.model.IAdvertSearchResult;

public class GetAdvertsForUrlRequestParams extends AbstractGetAdvertsRequestParams {
    private static final long serialVersionUID = 907520079662623440L;

    private final String urlParam;

    public GetAdvertsForUrlRequestParams(final String urlParam, int limit) {
        // The limit is handed to the superclass and is not stored here.
        super(limit);
        this.urlParam = urlParam;
    }

    public final String getUrlParam() {
        return urlParam;
    }

    @Override
    public MarktRequest<IAdvertSearchResult> createSearchRequest() {
        return new GetAdvertsForUrlRequest(this);
    }
}
