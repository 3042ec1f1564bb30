/*
 * Pairs a thread instance with its last message instance and an unread count as one entry of a
 * mailbox result. Both instances are checked as non-null before they are stored. Equality compares
 * all three fields, but the thread instance side reaches only the thread id.
 */
package de.calrovan.android.classifieds.model;

import de.calrovan.android.classifieds.utils.Assert;

import java.io.Serializable;

/**
 * Represents the results for a specific mailbox thread.
 *
 */
public class MailboxThreadResult implements Serializable {

    private static final long serialVersionUID = 7549475807406903010L;

    private final MailboxThreadInstance threadInstance;
    private final MailboxMessageInstance lastMessageInstance;
    private final int unreadMessagesCount;

    public MailboxThreadResult(MailboxThreadInstance threadInstance,
            MailboxMessageInstance lastMessageInstance, int unreadMessagesCount) {
        Assert.assertNotNull(threadInstance);
        Assert.assertNotNull(lastMessageInstance);
        this.threadInstance = threadInstance;
        this.lastMessageInstance = lastMessageInstance;
        this.unreadMessagesCount = unreadMessagesCount;
    }

    public MailboxThreadInstance getThreadInstance() {
        return threadInstance;
    }

    public MailboxMessageInstance getLastMessageInstance() {
        return lastMessageInstance;
    }

    /**
     * Returns the amount of the unread last messages in this threadResult
     */
    public int getUnreadMessagesCount() {
        return unreadMessagesCount;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The null guards mirror those in equals, so hashCode stays consistent with it.
        result = prime * result
                + ((lastMessageInstance == null) ? 0 : lastMessageInstance.hashCode());
        result = prime * result + ((threadInstance != null) ? threadInstance.hashCode() : 0);
        // The unread count is mixed in last, so results that differ only in count usually hash
        // apart.
        result = prime * result + unreadMessagesCount;
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        MailboxThreadResult other = (MailboxThreadResult) obj;
        // Compares last messages null-safely, with two nulls counting as equal.
        if (lastMessageInstance == null) {
            if (other.lastMessageInstance != null) {
                return false;
            }
        } else if (!lastMessageInstance.equals(other.lastMessageInstance)) {
            return false;
        }
        if (threadInstance == null) {
            if (other.threadInstance != null) {
                return false;
            }
        } else if (!threadInstance.equals(other.threadInstance)) {
            return false;
        }
        // Identical thread and last message still differ when their unread counts differ.
        if (unreadMessagesCount != other.unreadMessagesCount) {
            return false;
        }
        return true;
    }

}
