/*
 * Immutable filter for mailbox lists made of a required thread state, a required message state and
 * an optional advert id. Every "setter" returns a new instance, so a value handed to
 * MailboxManager as a map key or cache tag never changes afterwards. Equality and hashing both
 * cover all three fields, which lets MailboxManager match handlers, in-flight requests and cached
 * pages by value.
 */
package de.calrovan.android.classifieds.mailbox;

import de.calrovan.android.classifieds.model.Advert;
import de.calrovan.android.classifieds.model.MailboxMessageState;
import de.calrovan.android.classifieds.model.MailboxThreadState;
import de.calrovan.android.classifieds.utils.Assert;

import java.io.Serializable;

/**
 * Filter criteria for both mailbox threads and messages.
 */
public final class MailboxFilterParams implements Serializable {

    private static final long serialVersionUID = 6596914927238152475L;

    private final MailboxThreadState threadState;

    private final MailboxMessageState messageState;

    private final String advertId;

    public MailboxFilterParams(MailboxThreadState threadState, MailboxMessageState messageState) {
        this(threadState, messageState, null);
    }

    public MailboxFilterParams(MailboxThreadState threadState, MailboxMessageState messageState, String advertId) {
        // Both states are checked through Assert, while advertId alone may be null; a null
        // advertId is part of the default filter tested in isDefaultParams.
        Assert.assertNotNull(threadState);
        Assert.assertNotNull(messageState);
        this.threadState = threadState;
        this.messageState = messageState;
        this.advertId = advertId;
    }

    public final String getAdvertId() {
        return advertId;
    }

    /**
     * Builds a copy with the same two states and the given advert id, leaving this instance
     * untouched because every field is final.
     */
    public final MailboxFilterParams setAdvertId(String advertId) {
        return new MailboxFilterParams(threadState, messageState, advertId);
    }

    /**
     * A null advert yields a copy whose advert id is null.
     */
    public MailboxFilterParams setAdvertId(Advert advert) {
        return setAdvertId(advert == null ? null : advert.getAdvertId());
    }

    public final MailboxThreadState getThreadState() {
        return threadState;
    }

    public final MailboxMessageState getMessageState() {
        return messageState;
    }

    /**
     * True only for UNTRASHED threads, ALL messages and no advert id; MailboxManager uses this to
     * choose which of its two cache slots holds a first page.
     */
    public final boolean isDefaultParams() {
        return threadState == MailboxManager.DEFAULT_THREAD_STATE
                && messageState == MailboxManager.DEFAULT_MESSAGE_STATE && advertId == null;
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes exactly the fields that equals compares, so equal filters land in the same bucket
        // of the request and handler maps.
        result = prime * result + ((advertId == null) ? 0 : advertId.hashCode());
        result = prime * result + ((messageState == null) ? 0 : messageState.hashCode());
        result = prime * result + ((threadState == null) ? 0 : threadState.hashCode());
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        MailboxFilterParams other = (MailboxFilterParams) obj;
        // The advert ids are compared by value, and a null id is equal only to another null id.
        if (advertId == null) {
            if (other.advertId != null) {
                return false;
            }
        }
        else if (!advertId.equals(other.advertId)) {
            return false;
        }
        if (messageState != other.messageState) {
            return false;
        }
        if (threadState != other.threadState) {
            return false;
        }
        return true;
    }
}
