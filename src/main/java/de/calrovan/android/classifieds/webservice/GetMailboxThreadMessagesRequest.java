/*
 * Loads a page of up to 20 messages of one mailbox thread, optionally bounded by a maxDate, and
 * parses them into MailboxThreadMessages. The retry policy is set to NoRetryPolicy with 15000.
 */
package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.model.MailboxThreadMessages;
import de.calrovan.android.classifieds.model.MarktDate;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMailboxThreadMessagesRequest extends MarktWebserviceRequest<MailboxThreadMessages> {

	private static final int LIMIT = 20;
	private final long threadId;
	private final Long maxDate;

	public GetMailboxThreadMessagesRequest(final long threadId, final MarktDate maxDate) {
		super("getMailboxThreadMessages");
		setRetryPolicy(new NoRetryPolicy(15000));
		this.threadId = threadId;
		// Unlike in the blocks request, a null date stays null here. The parameter is then left
		// out, and parseWebserviceResult can tell a request without a date from one with a date.
		this.maxDate = maxDate == null ? null : maxDate.getTime();
	}

	@Override
	protected List<NameValuePair> getRequestParams() {
		final List<NameValuePair> params = super.getRequestParams();
		params.add(new BasicNameValuePair("threadId", String.valueOf(threadId)));
		params.add(new BasicNameValuePair("limit", String.valueOf(LIMIT)));
		if (maxDate != null) {
			params.add(new BasicNameValuePair("maxDate", String.valueOf(maxDate)));
		}
		return params;
	}

	@Override
	protected MailboxThreadMessages parseWebserviceResult(final JSONObject jsonObject) throws JSONException {
		MailboxThreadMessages mailboxThreadMessages = parser.parseMailboxThreadMessages(jsonObject);
		if (mailboxThreadMessages.isEmpty() && maxDate == null) {
			// An empty reply to a request without maxDate marks the whole thread as empty.
			// setIsEmptyThread returns the object to use, hence the reassignment. An empty reply
			// to a request with a maxDate is returned unchanged.
			mailboxThreadMessages = mailboxThreadMessages.setIsEmptyThread();
		}
		return mailboxThreadMessages;
	}
}
