/*
 * Marks a mailbox thread as read, optionally only up to a given send date, using a no-retry policy
 * built with 15000, and ignores the response.
 */
package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.model.MarktDate;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MarkMailboxThreadAsReadRequest extends MarktWebserviceRequest<Void> {

    private final MarktDate beforeSendDate;
    private long threadId;

    public MarkMailboxThreadAsReadRequest(long threadId, MarktDate beforeSendDate) {
        super("markMailboxThreadAsRead");
        setRetryPolicy(new NoRetryPolicy(15000));
        this.threadId = threadId;
        this.beforeSendDate = beforeSendDate;
    }

    @Override
    protected List<NameValuePair> getRequestParams() {
        List<NameValuePair> params = super.getRequestParams();
        params.add(new BasicNameValuePair("threadId", String.valueOf(this.threadId)));
        // The date is optional: when it is null only threadId is sent, otherwise its getTime()
        // value is sent as a decimal string, so a time of 1000 becomes "1000".
        if (this.beforeSendDate != null) {
            params.add(new BasicNameValuePair("beforeSendDate", Long.toString(this.beforeSendDate.getTime())));
        }
        return params;
    }

    @Override
    protected Void parseWebserviceResult(JSONObject result) throws JSONException {
        return null;
    }
}
