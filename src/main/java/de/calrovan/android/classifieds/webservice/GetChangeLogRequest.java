/*
 * Requests the change log and parses the whole JSON reply into a ChangeLog. The shared metadata
 * parameters from MetadataUtils are added on top of the base parameters.
 */
package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.model.ChangeLog;
import de.calrovan.android.classifieds.utils.MetadataUtils;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GetChangeLogRequest extends MarktWebserviceRequest<ChangeLog> {

	public GetChangeLogRequest() {
		super("getChangeLog");
	}

	@Override
	protected List<NameValuePair> getRequestParams() {
		List<NameValuePair> params = super.getRequestParams();
		// Adds to the same list in place, and that list is then returned.
		MetadataUtils.addMetadataParams(params);
		return params;
	}

	@Override
	protected ChangeLog parseWebserviceResult(final JSONObject jsonObject) throws JSONException {
		return parser.parseChangeLog(jsonObject);
	}
}
