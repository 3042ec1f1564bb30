/*
 * Loads a single advert for a URL through the getAdvertForUrl method. It sends the URL and a
 * plainText flag taken from a GetAdvertForUrlRequestParams and parses the reply into an Advert.
 */
package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.model.Advert;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAdvertForUrlRequest extends MarktWebserviceRequest<Advert> {
    private final GetAdvertForUrlRequestParams params;

    public GetAdvertForUrlRequest(final String urlParam) {
        // Without an explicit flag, plainText is true.
        this(new GetAdvertForUrlRequestParams(urlParam, true));
    }

    public GetAdvertForUrlRequest(final String urlParam, final boolean plainText) {
        this(new GetAdvertForUrlRequestParams(urlParam, plainText));
    }

    public GetAdvertForUrlRequest(final GetAdvertForUrlRequestParams params) {
        super("getAdvertForUrl");

        this.params = params;
    }

    /**
     * Returns the same params object the request reads, not a copy. Changing it, or calling
     * setPlainText, alters what this request sends if getRequestParams has not run yet.
     */
    public final GetAdvertForUrlRequestParams getSerializableParams() {
        return params;
    }

    public void setPlainText(final boolean plainText) {
        params.setPlainText(plainText);
    }

    @Override
    protected List<NameValuePair> getRequestParams() {
        final List<NameValuePair> params = super.getRequestParams();
        params.add(new BasicNameValuePair("url", this.params.getUrlParam()));
        // plainText is always sent, whether true or false.
        params.add(new BooleanNameValuePair("plainText", this.params.isPlainText()));
        return params;
    }

    @Override
    protected Advert parseWebserviceResult(final JSONObject jsonResponse) throws JSONException {
        // A null JSON response gives a null Advert instead of going to the parser.
        return (jsonResponse == null)? null : parser.parseAdvert(jsonResponse);
    }
}
