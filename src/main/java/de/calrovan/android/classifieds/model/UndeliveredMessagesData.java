package de.calrovan.android.classifieds.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Count and ids of those threads which have undelivered messages.
 * The data represents the state of messages on the server side and might not be
 * in sync with local data.
 */
public class UndeliveredMessagesData {
	
	/**
	 * Shared instance with no messages, so callers must not modify its list.
	 */
	public static final UndeliveredMessagesData EMPTY = new UndeliveredMessagesData(0, Collections.<Long>emptyList());
	
	private final int count;
	private final List<Long> threadIds;
	
	public UndeliveredMessagesData(final int count, final List<Long> threadIds) {
		this.count = count;
		// Copies the list, so a null threadIds throws NullPointerException and later caller
		// changes do not show through.
		this.threadIds = new ArrayList<Long>(threadIds);
	}
	
	/**
	 * total number of undelivered messages, which might be different from the size of thread ids list
	 */
	public int getCount() {
		return count;
	}
	
	/**
	 * threads which contain undelivered messages
	 */
	public List<Long> getThreadIds() {
		// Returns the internal copy; changes to it alter this instance.
		return threadIds;
	}
	
	
}
