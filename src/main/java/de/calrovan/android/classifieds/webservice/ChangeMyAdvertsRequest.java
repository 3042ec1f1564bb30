/*
 * Applies one action to a batch of the user's adverts through changeMyAdverts and returns a result
 * list, one entry per advert, parsed from the reply's changeMyAdvertsResults array. The ids and
 * the action come from a ChangeMyAdvertsRequestParams object that is kept for the whole life of
 * the request.
 */
package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.model.ChangeMyAdvertResult;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeMyAdvertsRequest 
		extends MarktWebserviceRequest<List<ChangeMyAdvertResult>>
		implements MarktRequest<List<ChangeMyAdvertResult>> {

	private final ChangeMyAdvertsRequestParams params;
	
	
	public ChangeMyAdvertsRequest(ChangeMyAdvertsRequestParams params) {
		super("changeMyAdverts");
		
		setRetryPolicy(new NoRetryPolicy(20000));
		
		this.params = params;
	}
	
	
	@Override
	protected List<NameValuePair> getRequestParams() {
		List<NameValuePair> params = super.getRequestParams();
		
		// The action is sent as its enum constant name, so renaming a MyAdvert.Action constant
		// changes the value sent to the server.
		params.add(new BasicNameValuePair("action", this.params.getAction().name()));
		
		// The advertId key is repeated once for each id, e.g. ids a and b produce advertId=a and
		// advertId=b.
		for (String advertId : this.params.getAdvertIds()) {
			params.add(new BasicNameValuePair("advertId", advertId));
		}
		
		return params;
	}
	
	@Override
	protected List<ChangeMyAdvertResult> parseWebserviceResult(JSONObject jsonObject) throws JSONException {
		JSONArray jsonArray = jsonObject.getJSONArray("changeMyAdvertsResults");
		return parser.parseChangeMyAdvertsResults(jsonArray);
	}

}
