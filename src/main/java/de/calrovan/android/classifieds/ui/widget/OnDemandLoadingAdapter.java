package de.calrovan.android.classifieds.ui.widget;

import android.widget.BaseAdapter;

import java.util.List;

/**
 * Base class for adapters which use on-demand loading, i.e. data loading when the end of the data set is reached.
 * Contrary to {@link de.calrovan.android.classifieds.ui.widget.OnDemandLoadingArrayAdapter}, No List<T> is provided by the implementing method {@link #getItems()}.
 * Therefore data could be provided by many different means (List, JSONArray, simple calculation, ...).
 * <p>
 * See {@link de.calrovan.android.classifieds.ui.widget.OnDemandLoadingArrayAdapter} for further documentation.
 * 
 * @param <T>
 *            The type of item which is added to the data set.
 */
public abstract class OnDemandLoadingAdapter<T> extends BaseAdapter {

	/** the amount of items which are still left to be displayed. */
	private final int mLoadMoreThreshold;

	/**
	 * True while notifyDataSetChanged runs, so rows rebound near the top do not trigger loads when
	 * stacking from the bottom.
	 */
	private boolean mNotifyingDataSetChanged;

	private boolean mStackFromBottom;

	public OnDemandLoadingAdapter(int loadMoreThreshold) {
		// make sure values below 1 shall be adjusted
		mLoadMoreThreshold = Math.max(loadMoreThreshold, 1);
	}

	public final OnDemandLoadingAdapter<T> setStackFromBottom(boolean stackFromBottom) {
		mStackFromBottom = stackFromBottom;
		return this;
	}

	@Override
	public final int getCount() {
		// getItems must never return null.
		return getItems().size();
	}

	@Override
	public final T getItem(int position) {
		return getItem(position, true);
	}

	/**
	 * Passing false reads an item without triggering a load.
	 */
	public final T getItem(int position, boolean checkLoadMore) {
		if (checkLoadMore) {
			checkLoadMore(position);
		}

		return getItems().get(position);
	}

	protected final void checkLoadMore(int position) {
		if (mayHaveMore()) {
			// With a threshold of 5, positions 0 to 5 trigger a load.
			if (mStackFromBottom && position <= mLoadMoreThreshold && !mNotifyingDataSetChanged) {
				loadMore();
			}

			// With 50 items and a threshold of 5, positions 45 and above trigger a load on every
			// call, so loadMore must ignore calls while a load is running.
			if (!mStackFromBottom && position >= getCount() - mLoadMoreThreshold) {
				loadMore();
			}
		}
	}

	@Override
	public void notifyDataSetChanged() {
		mNotifyingDataSetChanged = true;

		try {
			super.notifyDataSetChanged();
		} finally {
			mNotifyingDataSetChanged = false;
		}
	}

	protected abstract List<T> getItems();

	/**
	 * Called synchronously from getItem while rows are being bound, so it must not block.
	 */
	protected abstract void loadMore();

	protected abstract boolean mayHaveMore();
}
