/*
 * Calls the getNewAppVersions webservice method with the base auth parameters plus metadata
 * parameters. The shared parser then turns the JSON result node into a NewVersionInfo.
 */
package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.model.NewVersionInfo;
import de.calrovan.android.classifieds.utils.MetadataUtils;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request to fetch the new version info from the server
 * 
 */
public class NewVersionInfoRequest extends MarktWebserviceRequest<NewVersionInfo> {

	/**
	 * Constructs a new NewVersionInfoRequest
	 */
	public NewVersionInfoRequest() {
		super("getNewAppVersions");
	}

	@Override
	protected List<NameValuePair> getRequestParams() {
		// Calling super first puts authId, authToken, authTimestamp and any login params ahead of
		// the metadata entries.
		List<NameValuePair> params = super.getRequestParams();
		MetadataUtils.addMetadataParams(params);
		return params;
	}

	@Override
	protected NewVersionInfo parseWebserviceResult(JSONObject jsonResult) throws JSONException {
		return parser.parseNewVersionInfoResult(jsonResult);
	}
}
