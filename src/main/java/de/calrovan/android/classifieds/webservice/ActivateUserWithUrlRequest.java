/*
 * Sends a URL to the activateUserWithUrl method; a successful call carries no data, so the result
 * type is Void.
 */
package de.calrovan.android.classifieds.webservice;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivateUserWithUrlRequest extends MarktWebserviceRequest<Void> {

	private final String url;
	
	public ActivateUserWithUrlRequest(String url) {
		super("activateUserWithUrl");
		this.url = url;
	}
	
	@Override
	protected List<NameValuePair> getRequestParams() {
		List<NameValuePair> params = super.getRequestParams();
		params.add(new BasicNameValuePair("url", url));
		return params;
	}
	
	@Override
	protected Void parseWebserviceResult(JSONObject jsonObject) throws JSONException {
		// Returns null whatever the reply contains; reaching this method is the only outcome the
		// Void result reports.
		return null;
	}

}
