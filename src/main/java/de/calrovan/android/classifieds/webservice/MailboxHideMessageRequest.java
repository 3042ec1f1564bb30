/*
 * Sends a "hideMessage" webservice call that carries one message id, using a no-retry policy built
 * with 15000, and ignores the response body.
 */
package de.calrovan.android.classifieds.webservice;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MailboxHideMessageRequest extends MarktWebserviceRequest<Void> {

    private long messageId;

    public MailboxHideMessageRequest(long messageId) {
        super("hideMessage");
        setRetryPolicy(new NoRetryPolicy(15000));
        this.messageId = messageId;
    }

    public long getMessageId() {
        return messageId;
    }

    @Override
    protected List<NameValuePair> getRequestParams() {
        List<NameValuePair> params = super.getRequestParams();
        // Adds the id as a decimal string to the inherited parameters, so 7 is sent as "7".
        params.add(new BasicNameValuePair("messageId", String.valueOf(getMessageId())));
        return params;
    }

    @Override
    protected Void parseWebserviceResult(JSONObject result) throws JSONException {
        // Only completion matters, so the result is always null.
        return null;
    }
}
