package de.calrovan.android.classifieds.model;

import de.calrovan.android.classifieds.utils.Assert;

/**
 * Represents a blocked mailbox
 * 
 */
public class BlockedMailbox {
	/**
	 * blocked mailbox
	 */
	private final MailboxParticipant mailbox;
	/**
	 * timestamp the mailbox has been blocked on
	 */
	private final MarktDate blockedOn;
	
	/**
	 * Both arguments are checked with Assert.assertNotNull. The convenience getters below
	 * dereference mailbox directly.
	 */
	public BlockedMailbox(MailboxParticipant mailbox, MarktDate blockedOn) {
		Assert.assertNotNull(mailbox);
		Assert.assertNotNull(blockedOn);
		
		this.mailbox = mailbox;
		this.blockedOn = blockedOn;
	}
	
	public final MailboxParticipant getMailbox() {
		return mailbox;
	}
	
	public final MarktDate getBlockedOn() {
		return blockedOn;
	}
	
	/**
	 * Convenience method for <code>getMailbox().getMailboxId()</code>
	 */
	public final long getMailboxId() {
		return mailbox.getMailboxId();
	}
	
	/**
	 * Convenience method for <code>getMailbox().getUserId()</code>
	 */
	public final Long getUserId() {
		return mailbox.getUserId();
	}
	
	/**
	 * Convenience method for <code>getMailbox().hasProfile()</code>
	 */
	public final boolean hasProfile() {
		return mailbox.hasProfile();
	}
}
