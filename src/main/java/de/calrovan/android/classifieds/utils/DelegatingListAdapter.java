package de.calrovan.android.classifieds.utils;

import android.database.DataSetObserver;
import android.widget.ListAdapter;

/**
 * Base for list adapters whose data lives in other objects (the delegates), which notify the
 * observers themselves. Observers registered here are handed on to the delegates.
 */
public abstract class DelegatingListAdapter implements ListAdapter {

	/**
	 * Registers the observer with every delegate, so it is told about their changes.
	 */
	protected abstract void registerWithDelegates(DataSetObserver dataSetObserver);

	protected abstract void unregisterWithDelegates(DataSetObserver dataSetObserver);

	@Override
	public void registerDataSetObserver(final DataSetObserver observer) {
		registerWithDelegates(observer);
	}

	@Override
	public void unregisterDataSetObserver(final DataSetObserver observer) {
		unregisterWithDelegates(observer);
	}

	@Override
	public boolean areAllItemsEnabled() {
		for (int i = getCount() - 1; i >= 0; i--) {
			if (!isEnabled(i)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}
}
