package de.calrovan.android.classifieds.model;

import de.calrovan.android.classifieds.utils.Assert;

import java.io.Serializable;
import java.util.Date;
import java.util.EnumSet;

/**
 * {@link MailboxThreadInstance} represents an instance of a {@link MailboxThread}.
 * This models a mailbox's unique thread which may exist multiple times in a mailbox, though all
 * associated with the same {@link MailboxThread}, for example once in list context and once in
 * trash list context.
 * Each {@link MailboxThreadInstance} tracks the referenced {@link MailboxThread}'s current
 * trashed/reported state in the individual instance context.
 */
public class MailboxThreadInstance implements Serializable {

    private static final long serialVersionUID = -5568759019833913467L;

    /**
     * The referenced {@link MailboxThread}
     */
    private final MailboxThread thread;

    /**
     * Represents whether this {@link MailboxThreadInstance} is trashed.
     * <code>null</code> means this {@link MailboxThreadInstance} is not trashed.
     */
    private final Date trashedOn;

    /**
     * Represents whether this {@link MailboxThreadInstance} is reported.
     * <code>null</code> means this {@link MailboxThreadInstance} is not reported.
     */
    private final Date reportedOn;

    /**
     * List of all {@link MailboxThreadAction}s which are currently available for this thread
     * instance. In a list context this might be UNREAD, TRASH and BLOCK, while this might change
     * accordingly to a thread's state.
     */
    private final EnumSet<MailboxThreadAction> availableActions;

    public MailboxThreadInstance(final MailboxThread thread, final Date trashedOn,
            final Date reportedOn, final EnumSet<MailboxThreadAction> availableActions) {
        // trashedOn and reportedOn may be null. availableActions must not be.
        Assert.assertNotNull(availableActions);
        this.thread = thread;
        this.trashedOn = trashedOn;
        this.reportedOn = reportedOn;
        // The given EnumSet is stored and returned by reference, so changes through
        // getAvailableActions() alter this instance.
        this.availableActions = availableActions;
    }

    public final MailboxThread getThread() {
        return thread;
    }

    /**
     * Needs a non-null thread, although equals and hashCode tolerate null. Returns the id boxed as
     * a Long.
     */
    public Long getThreadId() {
        return thread.getThreadId();
    }

    public boolean isTrashed() {
        return trashedOn != null;
    }

    public boolean isReported() {
        return reportedOn != null;
    }

    public final EnumSet<MailboxThreadAction> getAvailableActions() {
        return availableActions;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((thread == null) ? 0 : thread.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        MailboxThreadInstance other = (MailboxThreadInstance) obj;
        if (thread == null) {
            if (other.thread != null) {
                return false;
            }
        }
        else if (!thread.equals(other.thread)) {
            return false;
        }
        return true;
    }

}
