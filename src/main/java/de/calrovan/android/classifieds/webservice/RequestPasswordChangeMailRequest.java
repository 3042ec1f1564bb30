package de.calrovan.android.classifieds.webservice;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls the requestPasswordChangeMail webservice method
 * 
 */
public final class RequestPasswordChangeMailRequest extends MarktWebserviceRequest<Void> {

	private final String email;

	/**
	 * Constructs a new RequestPasswordChangeMailRequest
	 * 
	 * @param email the email of the user to request the password change mail for
	 */
	public RequestPasswordChangeMailRequest(String email) {
		// The email is the only parameter beyond the base auth params.
		super("requestPasswordChangeMail");

		this.email = email;
	}

	/**
	 * @return the email of the user to request the password change mail for
	 */
	public String getEmail() {
		return email;
	}

	@Override
	protected List<NameValuePair> getRequestParams() {
		List<NameValuePair> params = super.getRequestParams();

		// Added after the auth params and sent even when null.
		params.add(new BasicNameValuePair("email", getEmail()));

		return params;
	}

	@Override
	protected Void parseWebserviceResult(JSONObject jsonResult) throws JSONException {
		// No result is expected. Reaching handleResult means the call succeeded.
		return null;
	}
}
