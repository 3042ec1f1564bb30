/*
 * Lists adverts, optionally filtered by keyword and status, for the user id that the auth step
 * adds to the parameters. Returns them in a MyAdvertsResult together with the request params, the
 * total result count and that user id.
 */
package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.model.MyAdvert;
import de.calrovan.android.classifieds.utils.Assert;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMyAdvertsRequest extends MarktWebserviceRequest<GetMyAdvertsRequest.MyAdvertsResult> {

	private final GetMyAdvertsRequestParams params;
	/**
	 * Set only when addUserAuthRequestParams runs and null before then, so parsing relies on the
	 * parameters having been built first.
	 */
	private Long userId;

	public GetMyAdvertsRequest() {
		this(new GetMyAdvertsRequestParams());
	}

	public GetMyAdvertsRequest(final GetMyAdvertsRequestParams params) {
		super("getMyAdverts");
		this.params = params;
	}

	@Override
	protected List<NameValuePair> getRequestParams() {
		// The local list shadows the params field, so the field is reached as this.params.
		final List<NameValuePair> params = super.getRequestParams();

		// The keyword is sent only when Assert.isNotEmpty accepts it; the status is sent by enum
		// name under the key "stateFilter".
		if (Assert.isNotEmpty(this.params.getKeywordFilter())) {
			params.add(new BasicNameValuePair("keywordFilter", this.params.getKeywordFilter()));
		}

		if (this.params.getStatusFilter() != null) {
			params.add(new BasicNameValuePair("stateFilter", this.params.getStatusFilter().name()));
		}

		return params;
	}

	@Override
	protected Long addUserAuthRequestParams(final List<NameValuePair> parameters) {
		// Keeps the user id the base class adds to the parameters, so the result can report which
		// user the adverts were fetched for.
		final Long userId = super.addUserAuthRequestParams(parameters);
		this.userId = userId;

		return userId;
	}

	@Override
	protected MyAdvertsResult parseWebserviceResult(final JSONObject jsonObject) throws JSONException {
		final JSONArray myAdvertsJson = jsonObject.getJSONArray("myAdverts");
		final int totalResultsCount = jsonObject.getInt("totalResultsCount");
		final List<MyAdvert> myAdverts = parser.parseMyAdvertsList(myAdvertsJson);

		// Passes the same params object into the result, so callers can see which filters produced
		// it.
		return new MyAdvertsResult(params, myAdverts, totalResultsCount, userId);
	}

	/**
	 * Holds one parsed reply; only totalResultsCount can be changed after construction.
	 */
	public static class MyAdvertsResult {
		private final GetMyAdvertsRequestParams requestParams;
		private final List<MyAdvert> adverts;
		private int totalResultsCount;
		private final Long userId;

		public MyAdvertsResult(final GetMyAdvertsRequestParams requestParams, final List<MyAdvert> adverts,
			final int totalResultsCount, final Long userId) {
			this.requestParams = requestParams;
			this.adverts = adverts;
			this.totalResultsCount = totalResultsCount;
			this.userId = userId;
		}

		public final GetMyAdvertsRequestParams getRequestParams() {
			return requestParams;
		}

		public final List<MyAdvert> getAdverts() {
			return adverts;
		}

		public final int getTotalResultsCount() {
			return totalResultsCount;
		}

		public final void setTotalResultsCount(final int totalResultsCount) {
			this.totalResultsCount = totalResultsCount;
		}

		public final Long getUserId() {
			return userId;
		}
	}
}
