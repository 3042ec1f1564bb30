/*
 * Sends an edited advert to the editAdvert method. The parameters combine the base request's, the
 * advert ID, the advert fields and generic parameters added by CreateAdvertRequest's shared
 * helper, and the image UUIDs. Nothing is parsed from the response.
 */
package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.model.Advert;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class EditAdvertRequest extends MarktWebserviceRequest<Void> {
    private final Advert advert;
    private final Map<String, String> genericParams;
    private final List<String> imageUUIDs;

    public EditAdvertRequest(Advert advert, Map<String, String> genericParams, List<String> imageUUIDs) {
        super("editAdvert");
        // Replaces the default retry policy with a NoRetryPolicy built from 10 * 1000.
        setRetryPolicy(new NoRetryPolicy(10 * 1000));
        this.advert = advert;
        this.genericParams = genericParams;
        this.imageUUIDs = imageUUIDs;
    }

    @Override
    protected List<NameValuePair> getRequestParams() {
        final List<NameValuePair> params = super.getRequestParams();

        params.add(new BasicNameValuePair("advertId", advert.getAdvertId()));

        // Reuses the helper that builds the create-advert parameters, so an edit sends the same
        // advert fields as a create, plus advertId.
        CreateAdvertRequest.addRequestParamsForAdvert(advert, genericParams, params);

        List<String> uuids;
        // A null list sends no imageUUID parameter at all. An empty list still sends one imageUUID
        // parameter with an empty value. Otherwise one parameter goes out per UUID, so ["a","b"]
        // gives two imageUUID entries.
        if (imageUUIDs != null) {

            if (imageUUIDs.size() == 0) {
                uuids = Collections.singletonList("");
            } else {
                uuids = imageUUIDs;
            }

            for (String imageUUID : uuids) {
                params.add(new BasicNameValuePair("imageUUID", imageUUID));
            }
        }

        return params;
    }

    @Override
    protected Void parseWebserviceResult(final JSONObject jsonResponse) throws JSONException {
        //No advert returned
        return null;
    }
}
