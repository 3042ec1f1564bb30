/*
 * Fetches the mailbox thread instance for a known thread id, sent as its decimal string, and
 * parses the whole reply into a MailboxThreadInstance. It uses the same parser call and the same
 * NoRetryPolicy with 15000 as the advert and user-profile variants. Only the parameter it sends is
 * different.
 */
package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.model.MailboxThreadInstance;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMailboxThreadInstanceForThreadRequest extends MarktWebserviceRequest<MailboxThreadInstance> {

	private final long threadId;

	public GetMailboxThreadInstanceForThreadRequest(final long threadId) {
		super("getMailboxThreadInstanceForThread");
		setRetryPolicy(new NoRetryPolicy(15000));
		this.threadId = threadId;
	}

	@Override
	protected List<NameValuePair> getRequestParams() {
		final List<NameValuePair> params = super.getRequestParams();
		params.add(new BasicNameValuePair("threadId", String.valueOf(threadId)));
		return params;
	}

	@Override
	protected MailboxThreadInstance parseWebserviceResult(final JSONObject jsonObject) throws JSONException {
		return parser.parseMailboxThreadInstance(jsonObject);
	}
}
