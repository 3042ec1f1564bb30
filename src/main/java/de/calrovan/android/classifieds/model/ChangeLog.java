/*
 * Wraps a list of change-log entries for iteration and reports whether any entry is flagged as a
 * new version. The constructor is private, so the two factories are the only way to create one.
 */
package de.calrovan.android.classifieds.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ChangeLog implements Iterable<ChangeLogEntry> {
	private final List<ChangeLogEntry> entries;
	
	public static ChangeLog empty() {
		return new ChangeLog(Collections.<ChangeLogEntry>emptyList());
	}
	
	public static ChangeLog forEntries(ArrayList<ChangeLogEntry> entries) {
		return new ChangeLog(entries);
	}
	
	private ChangeLog(List<ChangeLogEntry> entries) {
		this.entries = entries;
	}
	
	public List<ChangeLogEntry> getEntries() {
		return entries;
	}

	@Override
	public Iterator<ChangeLogEntry> iterator() {
		return entries.iterator();
	}
	
	/**
	 * Scans the entries in order and stops at the first flagged one. An empty log yields false.
	 */
	public boolean hasNewVersion() {
		for (ChangeLogEntry entry : entries) {
			if (entry.isNewVersion()) {
				return true;
			}
		}
		
		return false;
	}
}
