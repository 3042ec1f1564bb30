/*
 * Fetches the data for editing the user's profile through the webservice method
 * "getEditUserProfileData". It sends only the base class parameters and hands the whole JSON
 * response to parseProfileData.
 */
package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.model.ProfileData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DTO for webservice method getEditUserProfileData
 */
public class GetProfileDataRequest extends MarktWebserviceRequest<ProfileData> {

    public GetProfileDataRequest() {
        super("getEditUserProfileData");
    }

    @Override
    protected ProfileData parseWebserviceResult(JSONObject json) throws JSONException {
        return parser.parseProfileData(json);
    }

}
