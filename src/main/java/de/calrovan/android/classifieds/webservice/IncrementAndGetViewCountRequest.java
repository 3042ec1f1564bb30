/*
 * Calls "incrementAndGetViewCount" for one advert id and returns the view count from the response.
 * The result is an Integer rather than an int so that a missing count can be delivered as null.
 */
package de.calrovan.android.classifieds.webservice;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DTO for webservice method incrementAndGetViewCount
 */
public class IncrementAndGetViewCountRequest extends MarktWebserviceRequest<Integer> {

    private final String advertId;

    public IncrementAndGetViewCountRequest(String advertId) {
        super("incrementAndGetViewCount");
        this.advertId = advertId;
    }

    public String getAdvertId() {
        return advertId;
    }

    @Override
    protected List<NameValuePair> getRequestParams() {
        List<NameValuePair> params = super.getRequestParams();

        // advertId
        params.add(new BasicNameValuePair("advertId", getAdvertId()));

        return params;
    }

    /**
     * A null response object, or a "viewCount" that is absent or JSON null, gives null. Otherwise
     * getInt reads the number, so {"viewCount":42} gives 42.
     */
    @Override
    protected Integer parseWebserviceResult(JSONObject json) throws JSONException {

        // null if no view count is given
        return (json == null || json.isNull("viewCount")) ? null : json.getInt("viewCount");
    }

}
