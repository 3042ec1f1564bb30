/*
 * Applies one or more mailbox actions to one or more threads through the
 * executeMailboxThreadAction method. Each thread ID and each action becomes its own repeated
 * parameter. The response is ignored.
 */
package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.model.MailboxThreadAction;

import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ExecuteMailboxThreadActionRequest extends MarktWebserviceRequest<Void> {

    private final List<Long> threadIds;
    private final MailboxThreadAction[] actions;

    public ExecuteMailboxThreadActionRequest(final long threadId,
                                             final MailboxThreadAction... actions) {
        // A single ID is wrapped in a one-element list, so both constructors share the same
        // parameter building.
        this(Collections.singletonList(threadId), actions);
    }
    
    public ExecuteMailboxThreadActionRequest(final List<Long> threadIds,
                                             final MailboxThreadAction... actions) {
        super("executeMailboxThreadAction");
        // Uses a NoRetryPolicy built from 15 * 1000 instead of the default policy.
        setRetryPolicy(new NoRetryPolicy(15 * 1000));

        this.threadIds = threadIds;
        this.actions = actions;
    }

    @Override
    protected List<NameValuePair> getRequestParams() {
        final List<NameValuePair> params = super.getRequestParams();
        // The same key is repeated per item. IDs 4 and 7 with one action give threadId=4,
        // threadId=7 and one action entry. Calling with no actions sends no action parameter.
        for (long threadId : threadIds) {
            params.add(new BasicNameValuePair("threadId", String.valueOf(threadId)));
        }
        for (MailboxThreadAction action : actions) {
            // Actions are sent by enum constant name, so renaming a MailboxThreadAction constant
            // changes what the server receives.
            params.add(new BasicNameValuePair("action", action.name()));
        }

        return params;
    }

    @Override
    protected Void parseWebserviceResult(final JSONObject jsonResponse) throws JSONException {
        return null;
    }
}
