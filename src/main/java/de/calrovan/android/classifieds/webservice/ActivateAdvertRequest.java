/*
 * Calls the activateAdvert method for one advert id and maps the two boolean flags in the reply to
 * the three-way Result.
 */
package de.calrovan.android.classifieds.webservice;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public final class ActivateAdvertRequest extends MarktWebserviceRequest<ActivateAdvertRequest.Result> {

	public enum Result {
		ACTIVATED, ACTIVATED_DELAYED, ACTIVATION_MAIL_SENT
	}
	
	private final String advertId;
	
	public ActivateAdvertRequest(String advertId) {
		super("activateAdvert");
		this.advertId = advertId;
	}
	
	public final String getAdvertId() {
		return advertId;
	}
	
	@Override
	protected List<NameValuePair> getRequestParams() {
		List<NameValuePair> params = super.getRequestParams();
		params.add(new BasicNameValuePair("advertId", getAdvertId()));
		return params;
	}
	
	@Override
	protected ActivateAdvertRequest.Result parseWebserviceResult(JSONObject jsonObject) throws JSONException {
		// The mail flag is checked first, so a reply with activationMailSent true gives
		// ACTIVATION_MAIL_SENT even when delayed is also true. ACTIVATED comes back only when both
		// flags are false. A missing key that is reached makes getBoolean throw JSONException.
		return jsonObject.getBoolean("activationMailSent") ? ActivateAdvertRequest.Result.ACTIVATION_MAIL_SENT :
			jsonObject.getBoolean("delayed") ? ActivateAdvertRequest.Result.ACTIVATED_DELAYED :
				ActivateAdvertRequest.Result.ACTIVATED;
	}
}
