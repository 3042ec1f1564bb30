/*
 * Sends profile changes to the editProfileData method. Only the fields set in the
 * EditProfileDataParams become request parameters, each under its own name. The response is
 * ignored, so success is signalled by the result handler being called with null.
 */
package de.calrovan.android.classifieds.webservice;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileDataRequest extends MarktWebserviceRequest<Void> {
    private final EditProfileDataParams params;

    public EditProfileDataRequest(final EditProfileDataParams params) {
        super("editProfileData");
        // Uses a NoRetryPolicy built from 20 * 1000 instead of the default policy.
        setRetryPolicy(new NoRetryPolicy(20 * 1000));
        this.params = params;
    }

    @Override
    protected List<NameValuePair> getRequestParams() {
        // This local list shadows the params field. Inside this method, the field is reached only
        // through this.params.
        final List<NameValuePair> params = super.getRequestParams();

        // Every text field is sent only when it is non-null, so a null field is left out of the
        // request rather than sent as empty.
        if (this.params.getProfileName() != null) {
            params.add(new BasicNameValuePair("profileName", this.params.getProfileName()));
        }
        if (this.params.getCompanyName() != null) {
            params.add(new BasicNameValuePair("companyName", this.params.getCompanyName()));
        }
        if (this.params.getGender() != null) {
            // Gender is sent as its code value, not as the enum's own name.
            params.add(new BasicNameValuePair("gender", this.params.getGender().toCodeValue()));
        }
        if (this.params.getFirstName() != null) {
            params.add(new BasicNameValuePair("firstName", this.params.getFirstName()));
        }
        if (this.params.getLastName() != null) {
            params.add(new BasicNameValuePair("lastName", this.params.getLastName()));
        }
        if (this.params.getBirthDate() != null) {
            params.add(new BasicNameValuePair("birthDate", this.params.getBirthDate()));
        }
        if (this.params.getAddressStreet() != null) {
            params.add(new BasicNameValuePair("addressStreet", this.params.getAddressStreet()));
        }
        if (this.params.getAddressCity() != null) {
            params.add(new BasicNameValuePair("addressCity", this.params.getAddressCity()));
        }
        if (this.params.getAddressZip() != null) {
            params.add(new BasicNameValuePair("addressZip", this.params.getAddressZip()));
        }
        if (this.params.getPhoneNumber() != null) {
            params.add(new BasicNameValuePair("phoneNumber", this.params.getPhoneNumber()));
        }
        // The two delete flags are sent only as "true". A false flag adds no parameter, so there
        // is no way to send "false" explicitly.
        if (this.params.isDeleteProfileImage()) {
            params.add(new BasicNameValuePair("deleteProfileImage", "true"));
        }
        if (this.params.isDeleteCompanyImage()) {
            params.add(new BasicNameValuePair("deleteCompanyImage", "true"));
        }
        return params;
    }

    @Override
    protected Void parseWebserviceResult(final JSONObject jsonResponse) throws JSONException {
        return null;
    }
}
