/*
 * Wires a swipe-to-refresh layout in the fragment's view to an overridable refresh hook. A swipe
 * calls dispatchRefreshRequested, which runs onRefreshRequested. When no subclass reports the
 * request as handled, it is forwarded with the shared indicator to a hosting ToolbarActivity.
 */
package de.calrovan.android.classifieds.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.ui.swiperefresh.SwipeToRefreshIndicator;

public class RefreshableFragment extends Fragment {

	private SwipeRefreshLayout mSwipeRefreshLayout;

	/**
	 * Set by the base onRefreshRequested; dispatchRefreshRequested resets it before each call to
	 * detect an override that skipped super.
	 */
	private boolean mSuperCalled;

	private SwipeToRefreshIndicator mSwipeToRefreshIndicator;
	
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The view must contain markt_fragmentSwipeRefreshLayout; the later setters and the
		// indicator all depend on this lookup.
		if (view != null) {
			mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.markt_fragmentSwipeRefreshLayout);
			mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					dispatchRefreshRequested();
				}
			});
		}
	}

	protected final void dispatchRefreshRequested() {
		mSuperCalled = false;
		final boolean refreshRequestWasHandled = onRefreshRequested(getSwipeToRefreshIndicator());
		if (!mSuperCalled) {
			throw new IllegalStateException("A class between " + getClass().getSimpleName() + " and " +
					RefreshableFragment.class.getSimpleName() + " did not call super.onRefreshRequested()");
		}
		// A false result means no override claimed the refresh; for example, a subclass returning
		// super's false passes it on to the activity.
		if (!refreshRequestWasHandled) {
			dispatchRefreshRequestedToActivity();
		}
	}
	
	protected final void dispatchRefreshRequestedToActivity() {
		final FragmentActivity activity = getActivity();
		// A host that is not a ToolbarActivity receives nothing, and the refresh is dropped.
		if (activity instanceof ToolbarActivity) {
			((ToolbarActivity) activity).onRefreshRequested(this, getSwipeToRefreshIndicator());
		}
	}

	protected boolean onRefreshRequested(SwipeToRefreshIndicator swipeToRefreshIndicator) {
		mSuperCalled = true;
		return false;
	}

	/**
	 * Requires onViewCreated to have run with a view; before that the layout field is null.
	 */
	protected void setRefreshing(boolean refreshing) {
		mSwipeRefreshLayout.setRefreshing(refreshing);
	}

	protected void setRefreshable(boolean enabled) {
		mSwipeRefreshLayout.setEnabled(enabled);
	}

	protected SwipeToRefreshIndicator getSwipeToRefreshIndicator() {
		final SwipeToRefreshIndicator indicator;
		
		// Returns null until the layout is found; after that, one indicator is created on first
		// use and reused for every later call.
		if (mSwipeRefreshLayout == null) {
			indicator = null;
		} else if (mSwipeToRefreshIndicator != null) {
			indicator = mSwipeToRefreshIndicator;
		} else {
			indicator = new SwipeToRefreshIndicator(mSwipeRefreshLayout);
			mSwipeToRefreshIndicator = indicator;
		}
		
		return indicator;
	}
}
