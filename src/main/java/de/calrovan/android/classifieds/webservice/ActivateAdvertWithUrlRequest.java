/*
 * Sends a URL to the activateAdvertWithUrl method and returns the activated advert's id together
 * with whether the activation was delayed.
 */
package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.model.ActivateAdvertWithUrlResult;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivateAdvertWithUrlRequest extends MarktWebserviceRequest<ActivateAdvertWithUrlResult> {

	private final String url;
	
	public ActivateAdvertWithUrlRequest(String url) {
		super("activateAdvertWithUrl");
		this.url = url;
	}
	
	@Override
	protected List<NameValuePair> getRequestParams() {
		List<NameValuePair> params = super.getRequestParams();
		params.add(new BasicNameValuePair("url", url));
		return params;
	}
	
	@Override
	protected ActivateAdvertWithUrlResult parseWebserviceResult(JSONObject jsonObject) throws JSONException {
		// The reply must contain both advertId and delayed; if either key is missing, getString or
		// getBoolean throws JSONException and no result is built.
		return new ActivateAdvertWithUrlResult(jsonObject.getString("advertId"), jsonObject.getBoolean("delayed"));
	}

}
