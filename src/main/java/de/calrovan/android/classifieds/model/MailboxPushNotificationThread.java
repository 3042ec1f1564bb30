package de.calrovan.android.classifieds.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link MailboxPushNotificationThread} aggregates the messages for a {@link MailboxThread} and
 * shall be part of a {@link MailboxPushNotification}.
 */
public class MailboxPushNotificationThread {

	private final MailboxThread thread;
	/**
	 * Messages keep the order in which they were added. Duplicates are not filtered.
	 */
	private final List<MailboxPushNotificationMessage> messages = new ArrayList<>();

	public MailboxPushNotificationThread(final MailboxThread thread) {
		this.thread = thread;
	}

	public final MailboxThread getMailboxThread() {
		return thread;
	}

	/**
	 * Returns the live list, so adding through it bypasses add().
	 */
	public final List<MailboxPushNotificationMessage> getMessages() {
		return messages;
	}

	public final void add(MailboxPushNotificationMessage message) {
		messages.add(message);
	}

}
