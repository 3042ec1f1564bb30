/*
 * Callback contract for mailbox list updates: every callback also receives MailboxFilterParams, so
 * a handler can match each result, fault, exception or loading change to a filter; exceptions
 * arrive with a Retryable for retrying.
 */
package de.calrovan.android.classifieds.mailbox;

import de.calrovan.android.classifieds.model.MailboxResult;
import de.calrovan.android.classifieds.model.WebserviceFault;
import de.calrovan.android.classifieds.utils.Retryable;
import de.calrovan.android.classifieds.webservice.OnLoadingStateChangeListener;

public interface MailboxUpdateHandler {

	void handleUpdate(MailboxResult result, MailboxFilterParams filterParams,
			int marktCount);

	void handleFault(WebserviceFault fault, MailboxFilterParams filterParams);

	void handleException(Exception exception, MailboxFilterParams filterParams,
			Retryable retryable);

	void onLoadingStateChanged(OnLoadingStateChangeListener.LoadingState loadingState,
			MailboxFilterParams filterParams);

}
