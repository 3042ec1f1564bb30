package de.calrovan.android.classifieds.ui.widget;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for array-based adapters (e.g. {@link android.widget.ArrayAdapter}) which use on-demand loading, i.e. data loading when the end of the data set is reached.
 * <p>
 * If an adapter is capable of on-demand loading, the same three steps are necessary to make use of this capability:
 * <ul>
 * <li>Decide if you want to load more items as soon as the end of the list is reached or as soon as the beginning of the list is reached (<code>mLoadMoreThreshold</code>).</li>
 * <li>Implement {@link #mayHaveMore()} to return <code>true</code> if there may be more data (no data was received or amount of received data != amount of data requested).</li>
 * <li>Implement {@link #loadMore()} for retrieving (i.e. fetching data from remote) the data set.</li>
 * </ul>
 * The prerequisition for taking advantage of loading more data automatically is the possibility to display it asynchronously.
 * Think of an adapter which displays remote-loaded data in a ListView. As the download is outsourced to an
 * AsyncTask and loaded data gets added to the underlying data set the list automatically displays it but the {@link #loadMore()} method remains synchronous.
 * 
 * @param <T>
 *            The type of item which is added to the data set.
 */
public abstract class OnDemandLoadingArrayAdapter<T> extends OnDemandLoadingAdapter<T> {

	/** The data set wrapped by this adapter */
	protected final ArrayList<T> mItems;

	/**
	 * The threshold is raised to at least 1 by the base class.
	 */
	public OnDemandLoadingArrayAdapter(int loadMoreThreshold, List<T> initialItems) {
		super(loadMoreThreshold);

		// initialize the internal list with the incoming initialItems (clone them to avoid hassle if clients also use the
		// List)
		// or create a new List if no initialItems were provided
		mItems = initialItems == null ? new ArrayList<T>() : new ArrayList<T>(initialItems);
	}

	@Override
	protected final List<T> getItems() {
		// Returns the internal list itself, so changes subclasses make to mItems show up directly
		// in getCount and getItem.
		return mItems;
	}
}
