/*
 * Holds one message of a push notification. Text, images, location and send date are fixed at
 * construction, and the sender is set afterwards.
 */
package de.calrovan.android.classifieds.model;

import de.calrovan.android.classifieds.utils.Assert;

import java.util.Date;
import java.util.List;

/**
 * A {@link MailboxPushNotificationMessage} represents a single message inside a
 * {@link MailboxPushNotification} and shall have a {@link MailboxPushNotificationThread} as parent.
 */
public class MailboxPushNotificationMessage {

	private final String text;
	private final List<IMarktImage> images;
	private final Date sendDate;
	private final Location location;

	private String sender;

	/**
	 * Images and send date must be non-null. At least one of text, images or location must carry
	 * content, otherwise an IllegalStateException is thrown.
	 */
	public MailboxPushNotificationMessage(String text, List<IMarktImage> images, Date sendDate, Location location) {
		Assert.assertNotNull(images);
		Assert.assertNotNull(sendDate);
		if (Assert.isEmpty(text) && Assert.isEmpty(images) &&  location == null) {
			throw new IllegalStateException("Text, images and location cannot be empty at the same time.");
		}

		this.text = text;
		this.images = images;
		this.sendDate = sendDate;
		this.location = location;
	}

	public final String getText() {
		return text;
	}

	public final List<IMarktImage> getImages() {
		return images;
	}

	public Location getLocation() {
		return location;
	}

	public final Date getSendDate() {
		return sendDate;
	}

	public final String getSender() {
		return sender;
	}

	public final void setSender(String sender) {
		this.sender = sender;
	}

	/**
	 * Uses a strict comparison, so a message sent exactly at maxAge does not count as younger.
	 */
	public boolean isYoungerThan(Date maxAge) {
		return sendDate.after(maxAge);
	}

}
