/*
 * Runs an advert search through the getAdverts method. Each entry of the params' search map
 * becomes one request parameter, added after those from AbstractGetAdvertsRequest.
 */
package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.utils.Assert;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GetAdvertsRequest extends AbstractGetAdvertsRequest {

    private static final String DEFAULT_WEBSERVICE_METHOD = "getAdverts";

    private final String webserviceMethod;
    private final GetAdvertsRequestParams params;

    public GetAdvertsRequest() {
        // Starts with an empty search map and 15 adverts per load.
        this(new HashMap<String, String>(), 15);
    }
    
    public GetAdvertsRequest(final Map<String, String> searchParams) {
        this(searchParams, 15);
    }

    public GetAdvertsRequest(final Map<String, String> searchParams, final int advertsPerLoad) {
        this(new GetAdvertsRequestParams(searchParams, advertsPerLoad));
    }

    public GetAdvertsRequest(GetAdvertsRequestParams params) {
        super(DEFAULT_WEBSERVICE_METHOD, params);
        // Always the default method name. No constructor sets another one.
        this.webserviceMethod = DEFAULT_WEBSERVICE_METHOD;
        this.params = params;
    }

    public final String getWebserviceMethod() {
        return webserviceMethod;
    }

    /**
     * Returns the live map held by the params, so entries added to it before sending become
     * request parameters.
     */
    public HashMap<String, String> getSearchParams() {
        return params.getSearchParams();
    }

    @Override
    protected List<NameValuePair> getRequestParams() {
        final List<NameValuePair> requestParams = super.getRequestParams();

        // Each entry is checked with Assert for a non-null key and value before being added.
        // Because the map is a HashMap, parameter order is not fixed.
        for (Map.Entry<String, String> entry : getSearchParams().entrySet()) {
            Assert.assertNotNull(entry.getKey());
            Assert.assertNotNull(entry.getValue(), "Illegal null value for param: " + entry.getKey() + ".");
            requestParams.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }

        return requestParams;
    }
}
