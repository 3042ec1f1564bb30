/*
 * Calls the registerUser webservice method with email, password and profile name, plus any
 * optional personal fields set before the request is sent. The base class builds the form body
 * from getRequestParams and caches it once built, so setters only affect a body built afterwards,
 * such as on retry. The JSON result node is ignored and a successful call delivers null to the
 * result handler.
 */
package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.model.Gender;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers a user
 */
public final class RegisterUserRequest extends MarktWebserviceRequest<Void> {

    private final String email;

    private final String password;

    private final String profileName;

    private String firstName;

    private String lastName;

    private String zipcode;

    private String city;

    private String street;

    private Gender gender;

    public RegisterUserRequest(String email, String password, String profileName) {
        super("registerUser");

        this.email = email;
        this.password = password;
        this.profileName = profileName;
        // Replaces the default retry policy with a NoRetryPolicy built from 60 * 1000 = 60000;
        // NoRetryPolicy decides what that value means.
        setRetryPolicy(new NoRetryPolicy(60 * 1000));
    }

    public RegisterUserRequest(String email, String password, String profileName, String firstName, String lastName) {

        // Delegates so the required fields and the retry policy are set in one place before the
        // names are added.
        this(email, password, profileName);
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getZipcode() {
        return zipcode;
    }

    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public String getProfileName() {
        return profileName;
    }

    @Override
    protected List<NameValuePair> getRequestParams() {
        // super adds authId, authToken, authTimestamp and, if a user is logged in, that user's
        // login params; the registration fields are appended after them.
        List<NameValuePair> params = super.getRequestParams();
        params.add(new BasicNameValuePair("email", getEmail()));
        params.add(new BasicNameValuePair("password", getPassword()));
        // The profile name is sent under the server key nickName.
        params.add(new BasicNameValuePair("nickName", getProfileName()));

        // Each optional field is checked only for null: a null value omits the key entirely, while
        // an empty string is still sent.
        if (getFirstName() != null)
            params.add(new BasicNameValuePair("firstName", getFirstName()));
        if (getLastName() != null)
            params.add(new BasicNameValuePair("lastName", getLastName()));
        if (getZipcode() != null)
            params.add(new BasicNameValuePair("zipcode", getZipcode()));
        if (getCity() != null)
            params.add(new BasicNameValuePair("city", getCity()));
        if (getStreet() != null)
            params.add(new BasicNameValuePair("street", getStreet()));
        // Gender is sent as its code value, not as its enum name.
        if (getGender() != null)
            params.add(new BasicNameValuePair("gender", getGender().toCodeValue()));

        return params;
    }

    @Override
    protected Void parseWebserviceResult(JSONObject jsonResult) throws JSONException {
        // Void result: nothing is read from the result node, and deliverResponse hands null to the
        // handler.
        return null;
    }

}
