/*
 * Loads one user through "getUser". It takes the user id from a GetUserRequestParams and parses
 * the whole response with parseWSUser.
 */
package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.model.WSUser;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DTO for webservice method getUser
 */
public class GetUserRequest extends MarktWebserviceRequest<WSUser> {

    /**
     * Only the user id is read from this object, and only when the request parameters are built.
     */
    private final GetUserRequestParams params;

    public GetUserRequest(GetUserRequestParams params) {
        super("getUser");
        this.params = params;
    }

    @Override
    protected List<NameValuePair> getRequestParams() {
        // This local list has the same name as the field, so the field must be reached as
        // this.params.
        List<NameValuePair> params = super.getRequestParams();

        // userId
        params.add(new BasicNameValuePair("userId", Long.toString(this.params.getUserId())));

        return params;
    }

    @Override
    protected WSUser parseWebserviceResult(JSONObject json) throws JSONException {
        return parser.parseWSUser(json);
    }

}
