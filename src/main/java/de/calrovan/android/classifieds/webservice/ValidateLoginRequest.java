/*
 * Builds the "validateLogin" webservice request from an email, a password, a GCM registration id
 * and optional Facebook credentials, and turns the JSON response into a ValidatedLogin. The User
 * constructor copies all of these from the stored user; the two-string constructor leaves the GCM
 * id and Facebook fields null until their setters run. getRequestParams adds these values to the
 * parent's parameter list. parseWebserviceResult then copies the locally held password and
 * Facebook data onto the parsed result.
 */
package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.model.ValidatedLogin;
import de.calrovan.android.classifieds.persistence.User;
import de.calrovan.android.classifieds.utils.Assert;

import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a login request with a user email and password. The request will result in a {@link
 * ValidatedLogin}. The login request also sends the user's GCM registration id.
 */
public final class ValidateLoginRequest extends MarktWebserviceRequest<ValidatedLogin> {
    private final String email;
    private final String password;
    private String gcmRegistrationId;
    // Facebook
    private String facebookEmail;
    private String facebookAccessToken;
    private Date facebookTokenExpiration;

    public ValidateLoginRequest(User user) {
        this(user.getEmail(), user.getPassword());
        // These setters can only run after the delegating this(...) call. Only this constructor
        // installs the NoRetryPolicy, so requests built from plain email and password keep the
        // parent's retry policy.
        setGcmRegistrationId(user.getGcmRegistrationId());
        setFacebook(user.getFacebookEmail(), user.getFacebookAccessToken(), user.getFacebookTokenExpiration());
        // Do not retry
        setRetryPolicy(new NoRetryPolicy(10000));
    }

    public ValidateLoginRequest(String email, String password) {
        super("validateLogin");
        this.email = email;
        this.password = password;
    }

    public final String getEmail() {
        return email;
    }

    public final String getPassword() {
        return password;
    }

    public final String getGcmRegistrationId() {
        return gcmRegistrationId;
    }

    public final void setGcmRegistrationId(String gcmRegistrationId) {
        this.gcmRegistrationId = gcmRegistrationId;
    }

    public final String getFacebookEmail() {
        return facebookEmail;
    }

    public final String getFacebookAccessToken() {
        return facebookAccessToken;
    }

    public final Date getFacebookTokenExpiration() {
        return facebookTokenExpiration;
    }

    /**
     * Returns this so it can be chained, as in new ValidateLoginRequest(email,
     * password).setFacebook(mail, token, expiry).
     */
    public ValidateLoginRequest setFacebook(String facebookEmail, String facebookAccessToken, Date facebookTokenExpiration) {
        this.facebookEmail = facebookEmail;
        this.facebookAccessToken = facebookAccessToken;
        this.facebookTokenExpiration = facebookTokenExpiration;
        return this;
    }

    @Override
    protected List<NameValuePair> getRequestParams() {
        final List<NameValuePair> params = super.getRequestParams();
        params.add(new BasicNameValuePair("email", getEmail()));
        params.add(new BasicNameValuePair("password", getPassword()));
        // The GCM id is always added, even when it was never set, unlike the Facebook values
        // below.
        params.add(new BasicNameValuePair("gcmRegistrationId", gcmRegistrationId));
        // The Facebook email and token are sent only when Assert.isNotEmpty accepts them; the
        // expiration is sent only when it is non-null, so a login without Facebook sends none of
        // the three.
        if (Assert.isNotEmpty(getFacebookEmail())) {
            params.add(new BasicNameValuePair("fbEmail", getFacebookEmail()));
        }
        if (Assert.isNotEmpty(getFacebookAccessToken())) {
            params.add(new BasicNameValuePair("fbToken", getFacebookAccessToken()));
        }
        if (getFacebookTokenExpiration() != null) {
            // Sends the expiration as Date.getTime milliseconds, so a Date one second after the
            // epoch becomes "1000".
            params.add(new BasicNameValuePair("fbTokenExpiration", Long.toString(facebookTokenExpiration.getTime())));
        }
        return params;
    }

    @Override
    protected ValidatedLogin parseWebserviceResult(JSONObject response) throws JSONException {
        final ValidatedLogin validatedLogin = parser.parseValidatedLogin(response);
        // Set the password and Facebook data as well
        validatedLogin.setPassword(password);
        validatedLogin.setFacebookEmail(facebookEmail);
        validatedLogin.setFacebookAccessToken(facebookAccessToken);
        validatedLogin.setFacebookTokenExpiration(facebookTokenExpiration);
        return validatedLogin;
    }
}
