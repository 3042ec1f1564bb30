/*
 * Collects the threads of one mailbox push notification and derives counts and thread ids from
 * them. Callers add threads through add and read them back in insertion order. The first thread
 * counts as the notification's own thread for getThread and getThreadId. A server-reported message
 * total sits beside the counted messages, and hasSingleMessage consults both.
 */
package de.calrovan.android.classifieds.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A {@link MailboxPushNotification} stores all required information on a mailbox push notification.
 */
public class MailboxPushNotification {

	/**
	 * Holds null when unset or when a non-positive total was given, never zero or a negative
	 * value.
	 */
	private Integer totalNotificationMessages;
	private int totalUnreadMessages;
	private final List<MailboxPushNotificationThread> threads = new ArrayList<>();

	public final Integer getTotalNotificationMessages() {
		return totalNotificationMessages;
	}

	public final void setTotalNotificationMessages(Integer totalNotificationMessages) {
		// For example, 0 or -3 is stored as null, which lets hasSingleMessage fall back to
		// counting thread messages.
		if (totalNotificationMessages == null || totalNotificationMessages > 0) {
			this.totalNotificationMessages = totalNotificationMessages;
		} else {
			this.totalNotificationMessages = null;
		}
	}

	public final int getTotalUnreadMessages() {
		return totalUnreadMessages;
	}

	public final void setTotalUnreadMessages(int totalUnreadMessages) {
		this.totalUnreadMessages = totalUnreadMessages;
	}

	/**
	 * Sums the message lists of all threads; for example, threads with 2 and 1 messages give 3.
	 */
	public int getMessageCount() {
		int messageCount = 0;
		for (MailboxPushNotificationThread thread: this.threads) {
			messageCount += thread.getMessages().size();
		}
		return messageCount;
	}

	public final List<MailboxPushNotificationThread> getThreads() {
		return threads;
	}

	public final void add(MailboxPushNotificationThread threadNotification) {
		threads.add(threadNotification);
	}

	public boolean hasSingleThread() {
		return threads.size() == 1;
	}

	public MailboxPushNotificationThread getThread() {
		return threads.isEmpty() ? null : threads.get(0);
	}

	/**
	 * Requires at least one thread: on an empty list get(0) throws IndexOutOfBoundsException,
	 * unlike getThread, which returns null.
	 */
	public long getThreadId() {
		MailboxPushNotificationThread pushNotificationThread = threads.get(0);
		return pushNotificationThread.getMailboxThread().getThreadId();
	}

	public Collection<Long> getThreadIds() {
		ArrayList<Long> threadIds = new ArrayList<>(threads.size());
		for (MailboxPushNotificationThread thread : threads) {
			threadIds.add(thread.getMailboxThread().getThreadId());
		}
		return threadIds;
	}

	/**
	 * Since && binds tighter than ||, this is true when the reported total is exactly 1 or when
	 * the threads together hold exactly one message.
	 */
	public boolean hasSingleMessage() {
		return totalNotificationMessages != null && totalNotificationMessages == 1
				|| getMessageCount() == 1;
	}

}
