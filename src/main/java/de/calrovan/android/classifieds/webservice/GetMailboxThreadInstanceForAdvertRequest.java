/*
 * Opens the mailbox thread instance for one advert and parses the whole JSON reply into a
 * MailboxThreadInstance. The advert id is sent as a string parameter. The retry policy is set to
 * NoRetryPolicy with 15000.
 */
package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.model.MailboxThreadInstance;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMailboxThreadInstanceForAdvertRequest extends MarktWebserviceRequest<MailboxThreadInstance> {

	/**
	 * Kept as a string, unlike the numeric ids of the thread and user-profile variants, and sent
	 * unchanged.
	 */
	private final String advertId;

	public GetMailboxThreadInstanceForAdvertRequest(final String advertId) {
		super("getMailboxThreadInstanceForAdvert");
		setRetryPolicy(new NoRetryPolicy(15000));
		this.advertId = advertId;
	}

	@Override
	protected List<NameValuePair> getRequestParams() {
		final List<NameValuePair> params = super.getRequestParams();
		params.add(new BasicNameValuePair("advertId", advertId));
		return params;
	}

	@Override
	protected MailboxThreadInstance parseWebserviceResult(final JSONObject jsonObject) throws JSONException {
		return parser.parseMailboxThreadInstance(jsonObject);
	}
}
