/*
 * Fetches the generic attribute definitions of one category through a typed cache taken from
 * PulseFactory. The cache key and the sent parameters both come from the category id and the
 * advert-creation flag. The "genericAttributes" array of the reply is parsed into a list.
 */
package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.GenericAttributeDefinition;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GetGenericAttributesRequest
	extends TypedCachingWebserviceRequest<ArrayList<GenericAttributeDefinition>> {

	private final long categoryId;
	private final boolean forAdvertCreation;

	public GetGenericAttributesRequest(long categoryId) {
		this(categoryId, false);
	}

	public GetGenericAttributesRequest(long categoryId, boolean forAdvertCreation) {
		super(PulseFactory.getGenericAttributesCache(), "getGenericAttributes");

		this.categoryId = categoryId;
		this.forAdvertCreation = forAdvertCreation;
	}

	@Override
	protected String getTypedCacheKey() {
		// Both inputs go into the key so the two flag values of one category are cached apart; for
		// example, category 42 with the flag set gives "42-fac" and without it "42-nofac".
		return categoryId + "-" + (forAdvertCreation ? "fac" : "nofac");
	}

	@Override
	protected List<NameValuePair> getRequestParams() {
		List<NameValuePair> params = super.getRequestParams();

		params.add(new BasicNameValuePair("categoryId", String.valueOf(categoryId)));
		params.add(new BooleanNameValuePair("forAdvertCreation", forAdvertCreation));
		return params;
	}

	@Override
	protected ArrayList<GenericAttributeDefinition> parseWebserviceResultInternal(JSONObject jsonObject)
		throws JSONException {
		return parser.parseGenericAttributeDefinitionsList(jsonObject.getJSONArray("genericAttributes"));
	}
}
