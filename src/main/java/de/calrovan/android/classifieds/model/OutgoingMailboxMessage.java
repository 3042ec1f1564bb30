package de.calrovan.android.classifieds.model;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.utils.Assert;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * An outgoing mailbox message (local state information).
 */
public class OutgoingMailboxMessage implements IMailboxMessage, Serializable {

	public enum MessageState {

		/**
		 * The message is waiting to be sent.
		 */
		PENDING(R.string.mailboxThreadDetails_item_isBeingSent),

		/** The message could not be sent. */
		ERROR(R.string.mailboxThreadDetails_item_isErroneous);

		private final int labelId;

		private MessageState(int pLabelId) {
			labelId = pLabelId;
		}

		/**
		 * Returns a string resource id, not the resolved text.
		 */
		public int getLabel() {
			return labelId;
		}

	}

	private static final long serialVersionUID = 7848876919050572918L;

	/**
	 * The DB row id.
	 */
	private final long rowId;

	/**
	 * The DB inserted on column.
	 */
	private final Date createdOn;

	/**
	 * The negative row id value used as message id, as this values won't be used for messages from
	 * the server.
	 */
	private final long messageId;

	/**
	 * The conversation this message belongs to.
	 */
	private final OutgoingMailboxMessageThreadInstance threadInstance;

	/**
	 * May be null.
	 */
	private final String text;

	/**
	 * The attached image or <code>null</code>.
	 */
	private final LocalMarktImage image;

	/**
	 * The attached location or <code>null</code>
	 */
	private final Location location;

	/**
	 * Status which affects displayed appearance and updating,
	 */
	private final MessageState state;

	/**
	 * Error message or <code>null</code>.
	 */
	private String errorMessage;

	/**
	 * Constructs a new object instance.
	 *
	 * @param pRowId positive
	 * @param pThreadInstance POJO
	 * @param pText NULLABLE
	 * @param pImage POJO, NULLABLE
	 * @param pLocation POJO, NULLABLE
	 * @param pErrorMessage NULLABLE
	 */
	public OutgoingMailboxMessage(final long pRowId,
			final Date pCreatedOn,
			final OutgoingMailboxMessageThreadInstance pThreadInstance,
			final String pText,
			final LocalMarktImage pImage,
			final Location pLocation,
			final MessageState pState,
			final String pErrorMessage) {
		// The row id must be positive, because the negated value below must stay clear of server
		// message ids.
		Assert.assertPositive(pRowId, "Argument rowId must be positive!");

		rowId = pRowId;
		createdOn = pCreatedOn;
		// Always negative, for example row 42 gives -42.
		messageId = -rowId;
		threadInstance = pThreadInstance;
		text = pText;
		image = pImage;
		location = pLocation;
		state = pState;
		errorMessage = pErrorMessage;
	}

	public final OutgoingMailboxMessageThreadInstance getThreadInstance() {
		return threadInstance;
	}

	@Override
	public final String getText() {
		return text;
	}

	/**
	 * The attached image or <code>null</code>.
	 */
	public LocalMarktImage getImage() {
		return image;
	}

	@Override
	public long getMessageId() {
		return messageId;
	}

	/**
	 * @return DB row id
	 */
	public long getRowId() {
		return rowId;
	}

	@Override
	public List<IMarktImage> getImages() {
		// Holds zero or one element, and the Collections factories return lists that cannot be
		// modified.
		return image == null ? Collections.<IMarktImage>emptyList() : Collections.<IMarktImage>singletonList(image);
	}

	@Override
	public Location getLocation() {
		return location;
	}

	public final MessageState getState() {
		return state;
	}

	public final String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		final int result = 1;
		// Hash and equality use only messageId, so two instances for the same row compare equal
		// even if state or error message differ.
		return prime * result + (int) (messageId ^ (messageId >>> 32));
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
		final OutgoingMailboxMessage other = (OutgoingMailboxMessage) pObj;
		if (messageId != other.messageId) {
			return false;
		}
		return true;
	}

}
