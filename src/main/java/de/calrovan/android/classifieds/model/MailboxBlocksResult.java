/*
 * One page of blocked mailboxes, with the maximum date of the page and a flag saying whether more
 * results exist.
 */
package de.calrovan.android.classifieds.model;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MailboxBlocksResult {

	private final Date maxDate;
	private final boolean hasMoreResults;
	private final List<BlockedMailbox> blockedMailboxes;

	public MailboxBlocksResult(Date maxDate, boolean hasMoreResults, List<BlockedMailbox> blockedMailboxes) {
		this.maxDate = maxDate;
		this.hasMoreResults = hasMoreResults;
		// The list is kept as passed in, not copied.
		this.blockedMailboxes = blockedMailboxes;
	}

	/**
	 * @return An empty blocked mailboxes result.
	 */
	public static final MailboxBlocksResult emptyResult() {
		// The empty result has a null maxDate, no further results, and the immutable
		// Collections.emptyList, so adding to it throws.
		return new MailboxBlocksResult(null, false, Collections.<BlockedMailbox> emptyList());
	}

	public Date getMaxDate() {
		return maxDate;
	}

	public boolean isHasMoreResults() {
		return hasMoreResults;
	}

	public List<BlockedMailbox> getBlockedMailboxes() {
		return blockedMailboxes;
	}

}
