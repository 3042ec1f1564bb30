/*
 * Bookmarks one advert through the addBookmark method, taking either a plain id or an Advert, and
 * hands the same id back as its result.
 */
package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.model.Advert;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AddBookmarkRequest extends MarktWebserviceRequest<String> {
	
	private final String advertId;
	
	public AddBookmarkRequest(String advertId) {
		super("addBookmark");
		this.advertId = advertId;
	}
	
	public AddBookmarkRequest(Advert advert) {
		this(advert.getAdvertId());
	}
	
	@Override
	protected List<NameValuePair> getRequestParams() {
		List<NameValuePair> params = super.getRequestParams();
		params.add(new BasicNameValuePair("advertId", advertId));
		return params;
	}

	@Override
	protected String parseWebserviceResult(JSONObject jsonObject) throws JSONException {
		// The reply is not read; the id that was sent is returned so the result handler can tell
		// which advert was bookmarked.
		return advertId;
	}

}
