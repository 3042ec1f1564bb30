/*
 * A serializable description of a conversation participant: mailbox id, optional user id, name,
 * image, and flags for being online and having a profile.
 */
package de.calrovan.android.classifieds.model;

import java.io.Serializable;

public class MailboxParticipant implements Serializable {

	private static final long serialVersionUID = 6182896258785537927L;

	private final long mailboxId;
	/**
	 * Unlike mailboxId, the user id is a boxed Long and may be null.
	 */
	private final Long userId;
	private final String name;
	/**
	 * IMarktImage extends Serializable, so the image is written along with the participant.
	 */
	private final IMarktImage image;
	private final boolean isOnline;
	private final boolean hasProfile;

	public MailboxParticipant(long mailboxId, Long userId, String name, IMarktImage image, boolean isOnline, boolean hasProfile) {
		this.mailboxId = mailboxId;
		this.userId = userId;
		this.name = name;
		this.image = image;
		this.isOnline = isOnline;
		this.hasProfile = hasProfile;
	}

	public final long getMailboxId() {
		return mailboxId;
	}

	public Long getUserId() {
		return userId;
	}

	public final String getName() {
		return name;
	}

	public final IMarktImage getImage() {
		return image;
	}

	public boolean isOnline() {
		return isOnline;
	}

	public boolean hasProfile() {
		return hasProfile;
	}

}
