/*
 * Removes a bookmark by sending the advert ID to the deleteBookmark webservice method. It ignores
 * the response body and hands the same ID back as the result.
 */
package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.model.Advert;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DeleteBookmarkRequest extends MarktWebserviceRequest<String> {
    private final String advertId;

    public DeleteBookmarkRequest(String advertId) {
        super("deleteBookmark");
        this.advertId = advertId;
    }

    public DeleteBookmarkRequest(Advert advert) {
        this(advert.getAdvertId());
    }

    @Override
    protected List<NameValuePair> getRequestParams() {
        final List<NameValuePair> params = super.getRequestParams();
        params.add(new BasicNameValuePair("advertId", advertId));
        return params;
    }

    @Override
    protected String parseWebserviceResult(final JSONObject jsonResponse) throws JSONException {
        // The response is not read. Returning the ID tells the result handler which bookmark was
        // removed.
        return advertId;
    }
}
