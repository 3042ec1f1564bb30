package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.model.SecondaryAdvertDataResult;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSecondaryAdvertDataRequest extends MarktWebserviceRequest<SecondaryAdvertDataResult> {

    private final String advertId;

    /**
     * Final, so the choice to count a view is made once per instance. Create it with true only for
     * a real view, as the getter demands.
     */
    private final boolean incrementViewCountBy1;

    public GetSecondaryAdvertDataRequest(String advertId, boolean incrementViewCountBy1) {
        super("getSecondaryAdvertData");
        this.advertId = advertId;
        this.incrementViewCountBy1 = incrementViewCountBy1;
    }

    public String getAdvertId() {
        return advertId;
    }

    /**
     * @return <code>true</code> if the global view count should be incremented
     * by 1 so the current view counts. Only set this to true when really
     * viewing this advert (not by caching etc.) and only once per advert view.
     */
    public boolean isIncrementViewCountBy1() {
        return incrementViewCountBy1;
    }

    /**
     * Sends advertId and the increment flag. The flag is sent as the literal string true or false
     * via Boolean.toString.
     */
    @Override
    protected List<NameValuePair> getRequestParams() {
        List<NameValuePair> params = super.getRequestParams();

        // advertId
        params.add(new BasicNameValuePair("advertId", getAdvertId()));

        // incrementViewCountBy1
        params.add(new BasicNameValuePair("incrementViewCountBy1", Boolean.toString(incrementViewCountBy1)));

        return params;
    }

    @Override
    protected SecondaryAdvertDataResult parseWebserviceResult(JSONObject json) throws JSONException {

        // parse secondary advert data
        SecondaryAdvertDataResult result = parser.parseSecondaryAdvertData(json);

        return result;
    }

}
