/*
 * Loads one advert by ID through the getAdvert method. Its settings live in a shared
 * GetAdvertRequestParams, and the reply is parsed into an Advert.
 */
package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.model.Advert;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAdvertRequest extends MarktWebserviceRequest<Advert> {
    private final GetAdvertRequestParams params;

    public GetAdvertRequest(final String advertId) {
        this(new GetAdvertRequestParams(advertId));
    }

    public GetAdvertRequest(final String advertId, final boolean plainText) {
        this(new GetAdvertRequestParams(advertId, plainText));
    }

    public GetAdvertRequest(final GetAdvertRequestParams params) {
        super("getAdvert");

        this.params = params;
    }

    /**
     * These accessors delegate to the params object, so setPlainText changes the shared params
     * that any other request built from them also reads.
     */
    public String getAdvertId() {
        return params.getAdvertId();
    }

    public boolean isPlainText() {
        return params.isPlainText();
    }

    public void setPlainText(final boolean plainText) {
        params.setPlainText(plainText);
    }

    @Override
    protected List<NameValuePair> getRequestParams() {
        // The myAdvert and onlyEditableAdvert flags can only be set on GetAdvertRequestParams. The
        // convenience constructors leave both false.
        final boolean myAdvert = this.params.isMyAdvert();
        final boolean onlyEditableAdvert = this.params.isOnlyEditableAdvert();

        final List<NameValuePair> params = super.getRequestParams();
        // All four parameters are always sent, and false flags are sent as well, unlike the
        // profile edit request, which omits unset fields.
        params.add(new BasicNameValuePair("advertId", getAdvertId()));
        params.add(new BooleanNameValuePair("plainText", isPlainText()));
        params.add(new BooleanNameValuePair("myAdvert", myAdvert));
        params.add(new BooleanNameValuePair("onlyEditableAdvert", onlyEditableAdvert));
        return params;
    }

    @Override
    protected Advert parseWebserviceResult(final JSONObject jsonResponse) throws JSONException {
        // A null response gives a null Advert without calling the parser.
        return (jsonResponse == null)? null : parser.parseAdvert(jsonResponse);
    }
}
