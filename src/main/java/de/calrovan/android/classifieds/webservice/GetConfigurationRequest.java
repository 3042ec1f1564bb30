/*
 * Requests the configuration with only the base request's parameters and parses the whole JSON
 * reply into a Configuration.
 */
package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.model.Configuration;

import org.json.JSONException;
import org.json.JSONObject;

public class GetConfigurationRequest extends MarktWebserviceRequest<Configuration> {

	public GetConfigurationRequest() {
		super("getConfiguration");
	}

	@Override
	protected Configuration parseWebserviceResult(JSONObject jsonObject) throws JSONException {
		return parser.parseConfiguration(jsonObject);
	}
}
