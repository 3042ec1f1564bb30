package de.calrovan.android.classifieds.model;

import java.io.Serializable;

/**
 * Local state information relevant for unique lookup of a conversation.
 */
public class OutgoingMailboxMessageThreadInstance implements Serializable {

	/**
	 * Serial UID.
	 */
	private static final long serialVersionUID = 3574135297260787369L;

	/**
	 * id of the sending user
	 */
	private final long senderUserId;

	/**
	 * id of the conversation thread
	 */
	private final long threadId;

	/**
	 * Constructs a new object instance.
	 *
	 * @param senderUserId unsigned
	 * @param threadId unsigned
	 */
	public OutgoingMailboxMessageThreadInstance(final long senderUserId, final long threadId) {
		this.senderUserId = senderUserId;
		this.threadId = threadId;
	}

	/**
	 * id of the sending user
	 */
	public final long getSenderUserId() {
		return senderUserId;
	}

	/**
	 * id of the conversation thread
	 */
	public final long getThreadId() {
		return threadId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the long into an int by XOR-ing its high 32 bits onto the low ones.
		result = prime * result + (int) (senderUserId ^ (senderUserId >>> 32));
		result = prime * result + (int) (threadId ^ (threadId >>> 32));
		return result;
	}

	@Override
	public boolean equals(final Object pObj) {
		if (this == pObj) {
			return true;
		}
		if (pObj == null) {
			return false;
		}
		if (getClass() != pObj.getClass()) {
			return false;
		}
		final OutgoingMailboxMessageThreadInstance other = (OutgoingMailboxMessageThreadInstance) pObj;
		// Both ids must match. This stays consistent with hashCode, which mixes the same two
		// fields, so instances work as map keys.
		if (senderUserId != other.senderUserId) {
			return false;
		}
		if (threadId != other.threadId) {
			return false;
		}
		return true;
	}

}
