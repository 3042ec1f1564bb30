/*
 * Builds the request for region autocompletion: a prefix and options become form parameters, and
 * the "regions" array of the JSON reply is parsed into autocomplete entries. Each constructor
 * chains into the one-argument form, which sets the service name and the prefix. The other
 * constructors then overwrite the defaults of limit 10 and forAdvertCreation false. The
 * extendedInformation and returnGeoObjects flags are always sent as true.
 */
package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.model.AutocompleteEntry;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAutocompletedRegionsRequest extends MarktWebserviceRequest<List<AutocompleteEntry>> {

	private final String regionPrefix;
	/**
	 * Default cap on suggestions, sent as the "limit" parameter unless a constructor or setLimit
	 * changes it.
	 */
	private int limit = 10;
	private boolean forAdvertCreation = false;

	public GetAutocompletedRegionsRequest(final String regionPrefix) {
		super("getAutocompletedRegions");
		this.regionPrefix = regionPrefix;
	}

	public GetAutocompletedRegionsRequest(final String regionPrefix, final int limit) {
		this(regionPrefix);
		this.limit = limit;
	}

	public GetAutocompletedRegionsRequest(final String regionPrefix, final int limit, final boolean forAdvertCreation) {
		this(regionPrefix, limit);
		this.forAdvertCreation = forAdvertCreation;
	}

	public GetAutocompletedRegionsRequest(final String regionPrefix, final boolean forAdvertCreation) {
		this(regionPrefix);
		this.forAdvertCreation = forAdvertCreation;
	}

	public String getRegionPrefix() {
		return regionPrefix;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public boolean isForAdvertCreation() {
		return forAdvertCreation;
	}

	public void setForAdvertCreation(boolean forAdvertCreation) {
		this.forAdvertCreation = forAdvertCreation;
	}

	@Override
	protected List<NameValuePair> getRequestParams() {
		// Adds to the list from the base request instead of building a new one, so the shared base
		// parameters stay in the request.
		final List<NameValuePair> params = super.getRequestParams();

		params.add(new BasicNameValuePair("regionPrefix", getRegionPrefix()));
		params.add(new BasicNameValuePair("limit", String.valueOf(getLimit())));
		params.add(new BooleanNameValuePair("forAdvertCreation", isForAdvertCreation()));
		params.add(new BooleanNameValuePair("extendedInformation", true));
		params.add(new BooleanNameValuePair("returnGeoObjects", true));
		return params;
	}

	@Override
	protected List<AutocompleteEntry> parseWebserviceResult(final JSONObject jsonObject) throws JSONException {
		return parser.parseAutocompleteEntries(jsonObject.getJSONArray("regions"));
	}
}
