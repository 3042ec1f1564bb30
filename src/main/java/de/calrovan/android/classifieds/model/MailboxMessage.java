/*
 * A single message in a mailbox thread. Its identity is only messageId, which both equals and
 * hashCode use. The send date is wrapped in a MarktDate whose formatted text always includes the
 * time, and the ordering helpers compare those dates.
 */
package de.calrovan.android.classifieds.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class MailboxMessage implements IMailboxMessage, Serializable {

	private static final long serialVersionUID = 7634649841985987365L;

	private final long messageId;
	private final long senderMailboxId;
	private final MarktDate sendDate;
	private final String text;
	private final long threadId;
	private final List<IMarktImage> images;
	private final Location location;

	private String senderPhoneNumber;

	public MailboxMessage(long messageId, long senderMailboxId, Date sendDate, String text,
			String senderPhoneNumber, long threadId, List<IMarktImage> imageIds, Location location) {
		this.messageId = messageId;
		this.senderMailboxId = senderMailboxId;
		// The setter returns the MarktDate, which allows the chain here; the time is always
		// included when getFormattedDate is called later.
		this.sendDate = new MarktDate(sendDate).setAlwaysIncludeTimeInFormattedString(true);
		this.text = text;
		this.senderPhoneNumber = senderPhoneNumber;
		this.threadId = threadId;
		this.images = imageIds;
		this.location = location;
	}

	@Override
	public long getMessageId() {
		return messageId;
	}

	public long getSenderMailboxId() {
		return senderMailboxId;
	}

	public MarktDate getSendDate() {
		return sendDate;
	}

	@Override
	public String getText() {
		return text;
	}

	public String getSenderPhoneNumber() {
		return senderPhoneNumber;
	}

	public long getThreadId() {
		return threadId;
	}

	@Override
	public List<IMarktImage> getImages() {
		return images;
	}

	@Override
	public Location getLocation(){return location;}

    public String getSendDatePrettyFormatted() {
        return sendDate.getFormattedDate();
    }

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit id into an int by XOR of its halves. For example, id 5 gives 31*1+5 =
		// 36.
		result = prime * result + (int) (messageId ^ (messageId >>> 32));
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
		// The class check means an instance of a subclass never equals a MailboxMessage.
		if (getClass() != obj.getClass()){
			return false;
		}
		MailboxMessage other = (MailboxMessage) obj;
		// No other field is compared, so two messages with the same id but different text are
		// equal.
		if (messageId != other.messageId){
			return false;
		}
		return true;
	}

	/**
	 * The order depends on sendDate alone, never on messageId.
	 */
	public final boolean isOlderThan(MailboxMessage other) {
		return sendDate.isBefore(other.sendDate);
	}

	public final boolean isOlderThan(MarktDate otherDate) {
		return sendDate.isBefore(otherDate);
	}

	public final boolean isYoungerThan(MailboxMessage other) {
		return sendDate.isAfter(other.sendDate);
	}

}
