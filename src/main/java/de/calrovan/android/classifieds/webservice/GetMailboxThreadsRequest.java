/*
 * Fetches one page of mailbox threads, 20 per page, and parses the reply into a MailboxResult. The
 * threads are filtered by advert id, thread state and message state taken from a
 * GetMailboxThreadsRequestParams. Paging here is by page number, not by offset.
 */
package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.model.MailboxResult;
import de.calrovan.android.classifieds.utils.Assert;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMailboxThreadsRequest extends MarktWebserviceRequest<MailboxResult> {

	private static final int LIMIT = 20;
	private GetMailboxThreadsRequestParams requestParams;

	public GetMailboxThreadsRequest(final GetMailboxThreadsRequestParams requestParams) {
		super("getMailboxThreads");
		setRetryPolicy(new NoRetryPolicy(15000));
		// getRequestParams dereferences requestParams and its filter params without further
		// checks, so the object is checked here at construction.
		Assert.assertNotNull(requestParams);
		this.requestParams = requestParams;
	}

	@Override
	protected List<NameValuePair> getRequestParams() {
		final List<NameValuePair> params = super.getRequestParams();
		params.add(new BasicNameValuePair("page", String.valueOf(requestParams.getPage())));
		params.add(new BasicNameValuePair("limit", String.valueOf(LIMIT)));
		params.add(new BasicNameValuePair("advertId", requestParams.getFilterParams().getAdvertId()));
		// Both states are sent by enum constant name, so renaming a constant changes the value
		// sent; the filter must have both states set.
		params.add(new BasicNameValuePair("threadState", requestParams.getFilterParams().getThreadState().name()));
		params.add(new BasicNameValuePair("messageState", requestParams.getFilterParams().getMessageState().name()));
		return params;
	}

	@Override
	protected MailboxResult parseWebserviceResult(final JSONObject jsonObject) throws JSONException {
		return parser.parseMailboxThreadsResult(jsonObject);
	}
}
