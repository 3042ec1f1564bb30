/*
 * Fetches a list of adverts for a URL through the getAdvertsForUrl method. It adds the url
 * parameter to the parameters built by AbstractGetAdvertsRequest from the same params object.
 */
package de.calrovan.android.classifieds.webservice;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GetAdvertsForUrlRequest extends AbstractGetAdvertsRequest {
    private final GetAdvertsForUrlRequestParams params;

    public GetAdvertsForUrlRequest(final String url) {
        // Without an explicit limit, 15 adverts are requested.
        this(url, 15);
    }

    public GetAdvertsForUrlRequest(final String urlParam, final int limit) {
        this(new GetAdvertsForUrlRequestParams(urlParam, limit));
    }

    public GetAdvertsForUrlRequest(final GetAdvertsForUrlRequestParams params) {
        // The same params object goes to the superclass and is also kept here, so the URL and the
        // shared settings come from one source.
        super("getAdvertsForUrl", params);
        this.params = params;
    }

    @Override
    protected List<NameValuePair> getRequestParams() {
        final List<NameValuePair> params = super.getRequestParams();
        params.add(new BasicNameValuePair("url", this.params.getUrlParam()));
        return params;
    }
}
