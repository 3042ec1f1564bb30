/*
 * Stores outgoing mailbox messages through MailboxDao, starts OutgoingMailboxMessageService
 * whenever new or retried messages need sending, and acts on per-message success or failure
 * reports. A delivered message is deleted and its thread is fetched again from the server. A
 * failure marks the thread's messages as errors, redraws the thread's views through
 * MailboxThreadDetailsManager and raises an undelivered-message notification. The cleanup methods
 * purge messages of other senders and old failed messages.
 */
package de.calrovan.android.classifieds.mailbox;

import android.content.Context;
import android.content.Intent;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.LocalMarktImage;
import de.calrovan.android.classifieds.model.Location;
import de.calrovan.android.classifieds.model.OutgoingMailboxMessage;
import de.calrovan.android.classifieds.model.OutgoingMailboxMessageThreadInstance;
import de.calrovan.android.classifieds.persistence.UserManager;
import de.calrovan.android.classifieds.utils.Assert;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Only invoke any method from within the main looper.
 */
public class OutgoingMailboxMessageManager {

	private final UserManager userManager = PulseFactory.getUserManager();

	private final Context context;

	private final MailboxDao mailboxDao;

	private UndeliveredMailboxMessageNotificationManager undeliveredMailboxMessageNotificationManager;

	public OutgoingMailboxMessageManager(Context context,
			MailboxDao mailboxDao,
			UndeliveredMailboxMessageNotificationManager undeliveredMailboxMessageNotificationManager) {

		this.context = context;
		this.mailboxDao = mailboxDao;
		this.undeliveredMailboxMessageNotificationManager = undeliveredMailboxMessageNotificationManager;
	}

	final List<OutgoingMailboxMessage> getOutgoingMessages(long userId,
			long threadId) {

		Assert.assertMainLooper();

		List<OutgoingMailboxMessage> result = mailboxDao.getOutgoingMessages(
				userId, threadId);
		// A null result from the DAO becomes an empty list, so callers can iterate without a null
		// check.
		if (result == null) {
			result = Collections.emptyList();
		}

		return result;
	}

	final Collection<OutgoingMailboxMessageThreadInstance> getThreadsWithPendingMessages() {

		Assert.assertMainLooper();

		Collection<OutgoingMailboxMessageThreadInstance> result = mailboxDao
				.getThreadsWithPendingMessages();
		if (result == null) {
			// A null result from the DAO likewise becomes an empty set.
			result = Collections.emptySet();
		}

		return result;
	}

	final OutgoingMailboxMessage getNextPendingMessage(
			OutgoingMailboxMessageThreadInstance thread) {

		Assert.assertMainLooper();

		return mailboxDao.getNextPendingMessage(thread);
	}

	final void addMessage(long senderUserId, long threadId,
			String message, LocalMarktImage image, Location location) {

		Assert.assertMainLooper();

		// The message is persisted before the service is started, so it is already stored as
		// pending when the service runs.
		mailboxDao.insertMessage(senderUserId, threadId, message, image,
				location);

		Context context = Application.getContext();

		Intent serviceIntent = new Intent(context,
				OutgoingMailboxMessageService.class);
		context.startService(serviceIntent);
	}

	final boolean removeThread(OutgoingMailboxMessageThreadInstance thread) {

		Assert.assertMainLooper();

		boolean deleted = mailboxDao.deleteThreadInstance(thread);

		return deleted;
	}

	final boolean removeMessage(OutgoingMailboxMessage message) {

		Assert.assertMainLooper();

		boolean messageDeleted = mailboxDao.deleteMessage(message);

		return messageDeleted;
	}

	final int removeMessagesForLoggedOutUsers() {

		Assert.assertMainLooper();

		// The current login user id is passed to the DAO, which deletes the messages of other
		// senders; the method returns the count the DAO reports.
		long currentUserId = userManager.getUser().getLoginUserId();

		int deletedMessages = mailboxDao.deleteMessagesForOtherSenders(
				currentUserId);

		return deletedMessages;
	}

	final int removeOldFailedMessages() {
		Assert.assertMainLooper();

		// 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, one week, which still fits in an int. This
		// cutoff is passed with the ERROR state to the DAO delete.
		Date minCreationDate = new Date(System.currentTimeMillis()
				- (7 * 24 * 60 * 60 * 1000));

		int deletedMessages = mailboxDao.deleteMessages(minCreationDate,
				OutgoingMailboxMessage.MessageState.ERROR);

		return deletedMessages;
	}

	final void handleMessageSuccess(OutgoingMailboxMessage message) {

		Assert.assertMainLooper();

		boolean messageDeleted = removeMessage(message);

		// Only a message that was actually deleted triggers a refetch, so the delivered message
		// then appears in the thread as the server returns it.
		if (messageDeleted) {
			PulseFactory.getMailboxThreadDetailsManager().fetchThreadUpdates(
					message.getThreadInstance().getThreadId(), null);
		}
	}

	final void handleMessageError(OutgoingMailboxMessage message,
			String errorId) {

		Assert.assertMainLooper();

		// mark all messages of the thread as error
		boolean threadsMessagesUpdated = mailboxDao.updateMessagesState(
				message.getThreadInstance(),
				OutgoingMailboxMessage.MessageState.ERROR, null);

		// This runs after the thread-wide update, so this message ends up with its own errorId
		// instead of the null that the others get.
		boolean messageUpdated = mailboxDao.updateMessageState(message,
				OutgoingMailboxMessage.MessageState.ERROR, errorId);

		// Views are redrawn only if either update changed something.
		if (threadsMessagesUpdated || messageUpdated) {
			PulseFactory.getMailboxThreadDetailsManager()
					.updateOutgoingMessageViews(
							message.getThreadInstance().getThreadId());
		}

		// The notification is raised even when no row changed.
		undeliveredMailboxMessageNotificationManager.handleNotification(context,
				message.getThreadInstance().getSenderUserId());
	}

	final void retryMessages(OutgoingMailboxMessageThreadInstance thread) {

		Assert.assertMainLooper();

		// The thread's messages go back to PENDING with a null error id before the service is
		// started to send them again.
		mailboxDao.updateMessagesState(thread,
				OutgoingMailboxMessage.MessageState.PENDING, null);

		Context context = Application.getContext();

		Intent serviceIntent = new Intent(context,
				OutgoingMailboxMessageService.class);
		context.startService(serviceIntent);
	}

	final void cancelMessage(OutgoingMailboxMessage message) {

		// The delete result is ignored; MailboxThreadDetailsManager.cancelOutgoingMessages redraws
		// the thread itself afterwards.
		mailboxDao.deleteMessage(message);
	}

}
