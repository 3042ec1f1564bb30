/*
 * Fetches a page of bookmarked adverts and returns the parsed BookmarkedAdverts. Limit, offset and
 * the plain-text flag are read from a GetBookmarksRequestParams. The request is its own search
 * request source and hands itself back from createSearchRequest. Moving to further pages goes
 * through the params object.
 */
package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.model.BookmarkedAdverts;
import de.calrovan.android.classifieds.model.IAdvertSearchResult;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GetBookmarksRequest extends MarktWebserviceRequest<IAdvertSearchResult> implements SearchRequestSource {

	private static final long serialVersionUID = 3673636391042879374L;
	private GetBookmarksRequestParams bookmarksRequestParams;

	public GetBookmarksRequest(GetBookmarksRequestParams bookmarksRequestParams) {
		super("getBookmarks");
		this.bookmarksRequestParams = bookmarksRequestParams;
	}

	@Override
	protected List<NameValuePair> getRequestParams() {
		List<NameValuePair> params = super.getRequestParams();

		params.add(new BasicNameValuePair("limit", String.valueOf(bookmarksRequestParams.getLimit())));
		params.add(new BasicNameValuePair("offset", String.valueOf(bookmarksRequestParams.getOffset())));
		// plainText is sent as the text "true" or "false" through String.valueOf, not through
		// BooleanNameValuePair as the other requests do.
		params.add(new BasicNameValuePair("plainText", String.valueOf(bookmarksRequestParams.isPlainText())));

		return params;
	}

	@Override
	public GetBookmarksRequest createSearchRequest() {
		return this;
	}

	@Override
	protected BookmarkedAdverts parseWebserviceResult(JSONObject jsonObject) throws JSONException {
		BookmarkedAdverts bookmarkedAdverts = parser.parseBookmarkedAdverts(jsonObject);
		// Stamps the result with the offset it was requested at, for example 20 for the second
		// page, because that value is not read from the JSON reply here.
		bookmarkedAdverts.setOffset(bookmarksRequestParams.getOffset());

		return bookmarkedAdverts;
	}
}
