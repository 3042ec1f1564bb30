/*
 * Sends an advert id to createTemporaryAdvertImagesFromAdvert and returns the inherited parser's
 * conversion of the reply's images array into image objects.
 */
package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.model.IMarktImage;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateTemporaryAdvertImagesFromAdvertRequest extends MarktWebserviceRequest<List<IMarktImage>> {

	private final String advertId;
	
	public CreateTemporaryAdvertImagesFromAdvertRequest(String advertId) {
		super("createTemporaryAdvertImagesFromAdvert");
		
		setRetryPolicy(new NoRetryPolicy(60000));
		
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
	protected List<IMarktImage> parseWebserviceResult(JSONObject jsonObject) throws JSONException {
		// The reply must contain images as an array; otherwise getJSONArray throws JSONException
		// before the parser runs.
		return parser.parseAdvertImages(jsonObject.getJSONArray("images"));
	}
}
