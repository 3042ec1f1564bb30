/*
 * Builds a paged advert-search call from a parameter object and turns the JSON reply into a search
 * result. getRequestParams adds paging values and feature flags to the list the superclass already
 * builds. parseWebserviceResult hands the JSON to the parser inherited from the superclass, then
 * writes the request's offset onto the result so that the result records which page it holds.
 */
package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.model.AdvertSearchResult;
import de.calrovan.android.classifieds.model.IAdvertSearchResult;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AbstractGetAdvertsRequest extends MarktWebserviceRequest<IAdvertSearchResult> {

	private final AbstractGetAdvertsRequestParams params;

	public AbstractGetAdvertsRequest(String method, AbstractGetAdvertsRequestParams params) {
		super(method);
		this.params = params;
	}

	@Override
	protected List<NameValuePair> getRequestParams() {
		// Starts from the superclass list, so its base entries stay in place and the paging and
		// flag entries below are appended after them.
		List<NameValuePair> requestParams = super.getRequestParams();
		requestParams.add(new BasicNameValuePair("limit", String.valueOf(params.getLimit())));
		requestParams.add(new BasicNameValuePair("offset", String.valueOf(params.getOffset())));
		requestParams.add(new BooleanNameValuePair("plainText", params.isPlainText()));
		
		requestParams.add(new BooleanNameValuePair("returnDescription", params.isReturnDescription()));
		requestParams.add(new BooleanNameValuePair("returnSearchParams", params.isReturnSearchParams()));
		requestParams.add(new BooleanNameValuePair("returnSortingOptions", params.isReturnSortingOptions()));
		
		requestParams.add(new BooleanNameValuePair("enableNavigators", params.isNavigatorsEnabled()));
		requestParams.add(new BooleanNameValuePair("withImage", params.isRequireImage()));
		
		return requestParams;
	}
	
	@Override
	protected IAdvertSearchResult parseWebserviceResult(JSONObject jsonObject) throws JSONException {
		AdvertSearchResult result = parser.parseAdvertSearchResult(jsonObject);
		// Copies the offset sent with this request onto the result, so a result fetched with
		// offset 20 records that it starts at the 21st advert.
		result.setOffset(params.getOffset());
		return result;
	}
}
