/*
 * Fetches the mailbox thread instance for a conversation with another user, given as
 * contactedUserId. The reply is parsed the same way as in the advert and thread variants, with the
 * same NoRetryPolicy with 15000.
 */
package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.model.MailboxThreadInstance;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMailboxThreadInstanceForUserProfileRequest extends MarktWebserviceRequest<MailboxThreadInstance> {

	private final long contactedUserId;

	public GetMailboxThreadInstanceForUserProfileRequest(final long contactedUserId) {
		super("getMailboxThreadInstanceForUserProfile");
		setRetryPolicy(new NoRetryPolicy(15000));
		this.contactedUserId = contactedUserId;
	}

	@Override
	protected List<NameValuePair> getRequestParams() {
		final List<NameValuePair> params = super.getRequestParams();
		// The long id is sent as its decimal string; for example, 12345 becomes "12345".
		params.add(new BasicNameValuePair("contactedUserId", String.valueOf(contactedUserId)));
		return params;
	}

	@Override
	protected MailboxThreadInstance parseWebserviceResult(final JSONObject jsonObject) throws JSONException {
		return parser.parseMailboxThreadInstance(jsonObject);
	}
}
