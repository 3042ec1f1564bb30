package de.calrovan.android.classifieds.webservice;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls the reportAdvert webservice method
 * 
 */
public class ReportAdvertRequest extends MarktWebserviceRequest<Void> {

	private final String advertId;

	private final String reason;

	private final String message;

	/**
	 * Constructs a new ReportAdvertRequest
	 * 
	 * @param advertId the id of the advert
	 * @param reason the report reason
	 * @param message the optional additional report message
	 */
	public ReportAdvertRequest(String advertId, String reason, String message) {
		// All three values are fixed at construction and are read when the body is built.
		super("reportAdvert");

		this.advertId = advertId;
		this.reason = reason;
		this.message = message;
	}

	/**
	 * @return the id of the advert
	 */
	public String getAdvertId() {
		return advertId;
	}

	/**
	 * @return the report reason
	 */
	public String getReason() {
		return reason;
	}

	/**
	 * @return the optional additional report message
	 */
	public String getMessage() {
		return message;
	}

	@Override
	protected List<NameValuePair> getRequestParams() {
		List<NameValuePair> params = super.getRequestParams();

		params.add(new BasicNameValuePair("advertId", getAdvertId()));
		params.add(new BasicNameValuePair("reason", getReason()));
		// The message is optional but always added, unlike the null-skipped optional fields of
		// RegisterUserRequest.
		params.add(new BasicNameValuePair("message", getMessage()));

		return params;
	}

	@Override
	protected Void parseWebserviceResult(JSONObject jsonResult) throws JSONException {
		return null; // intentionally left blank
	}

}
