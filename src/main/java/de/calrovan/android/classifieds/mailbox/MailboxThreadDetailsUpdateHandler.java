/*
 * Callback contract for one mailbox thread's detail view: it receives messages together with
 * pending outgoing ones, errors and loading states, and its pull-interest flag decides whether
 * MailboxThreadDetailsManager keeps polling.
 */
package de.calrovan.android.classifieds.mailbox;

import de.calrovan.android.classifieds.model.MailboxThreadMessages;
import de.calrovan.android.classifieds.model.OutgoingMailboxMessage;
import de.calrovan.android.classifieds.webservice.OnLoadingStateChangeListener;

import java.util.List;

public interface MailboxThreadDetailsUpdateHandler {

	void handleUpdate(MailboxThreadMessages result,
			List<OutgoingMailboxMessage> pendingOutgoingMessages);

	void handleError(Exception exception);

	void onLoadingStateChanged(OnLoadingStateChangeListener.LoadingState loadingState);

	boolean isInterestedInPullUpdates();

}
