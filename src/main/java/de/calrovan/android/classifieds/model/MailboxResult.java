package de.calrovan.android.classifieds.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * {@link MailboxResult} represents a concrete mailbox result.
 *
 * Contains multiple {@link MailboxThreadResult}s and further paging information.
 *
 */
public class MailboxResult implements Serializable {

    private static final long serialVersionUID = 7005173779320050409L;

    private final List<MailboxThreadResult> threads;
    /** Indicates whether further results for the given filter can be requested from the server */
    private final boolean hasMoreResults;

    /**
     * A list that is not Serializable is copied into an ArrayList so this object can be
     * serialized. A Serializable list is kept by reference, so later changes by the caller show
     * through.
     */
    public MailboxResult(List<MailboxThreadResult> threads, boolean hasMoreResults) {
        this.threads = (threads instanceof Serializable) ? threads : new ArrayList<MailboxThreadResult>(threads);
        this.hasMoreResults = hasMoreResults;
    }

    public List<MailboxThreadResult> getThreads() {
        return threads;
    }

    public boolean getHasMoreResults() {
        return hasMoreResults;
    }

}
