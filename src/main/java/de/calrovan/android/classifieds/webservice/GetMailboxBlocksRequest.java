/*
 * Fetches blocked mailbox entries, at most 15 at a time, bounded by a maximum date sent in epoch
 * milliseconds. The retry policy is set to NoRetryPolicy with 20000.
 */
package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.model.MailboxBlocksResult;

import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMailboxBlocksRequest extends MarktWebserviceRequest<MailboxBlocksResult> {

	private static final int LIMIT = 15;
	private final Long maxDate;

	public GetMailboxBlocksRequest(final Date maxDate) {
		super("getBlockedMailboxes");
		setRetryPolicy(new NoRetryPolicy(20000));
		// A null date is sent as maxDate 0 rather than leaving the parameter out.
		if (maxDate == null) {
			this.maxDate = 0L;
		} else {
			// getTime gives milliseconds since the epoch, so the parameter is later written as a
			// plain long number.
			this.maxDate = maxDate.getTime();
		}
	}

	@Override
	protected List<NameValuePair> getRequestParams() {
		final List<NameValuePair> params = super.getRequestParams();
		params.add(new BasicNameValuePair("maxDate", String.valueOf(maxDate)));
		params.add(new BasicNameValuePair("limit", String.valueOf(LIMIT)));
		return params;
	}

	@Override
	protected MailboxBlocksResult parseWebserviceResult(final JSONObject jsonObject) throws JSONException {
		return parser.parseMailboxBlocksResult(jsonObject);
	}
}
