/*
 * Pairs a message with the time it was seen; a null seenOn means unseen. Equality and hashing
 * follow the message, and so its messageId, while seenOn is ignored.
 */
package de.calrovan.android.classifieds.model;

import java.io.Serializable;
import java.util.Date;

public class MailboxMessageInstance implements Serializable {

	private static final long serialVersionUID = -2558970199164380491L;

	private final MailboxMessage message;
	private final Date seenOn;

	public MailboxMessageInstance(MailboxMessage message, Date seenOn) {
		this.message = message;
		this.seenOn = seenOn;
	}

	public final MailboxMessage getMessage() {
		return message;
	}

	public long getMessageId() {
		// Throws a NullPointerException when the instance was built with a null message.
		return message.getMessageId();
	}

	public final Date getSeenOn() {
		return seenOn;
	}

	public final boolean isSeen() {
		return seenOn != null;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null message adds 0, so the hash is 31*1+0 = 31.
		result = prime * result + ((message == null) ? 0 : message.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj){
			return true;
		}
		if (obj == null){
			return false;
		}
		if (getClass() != obj.getClass()){
			return false;
		}
		MailboxMessageInstance other = (MailboxMessageInstance) obj;
		// Two instances with null messages are equal, no matter what seenOn holds.
		if (message == null) {
			if (other.message != null){
				return false;
			}
		} else if (!message.equals(other.message)){
			return false;
		}
		return true;
	}

}
