package de.calrovan.android.classifieds.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.Adapter;

import java.util.ArrayList;

/**
 * This class is a {@link ViewPager} that can use a {@link Adapter}. Also it offers some convenience to
 * get an view via {@link AdapterViewPager#getCurrentView}
 * or by using the {@link OnCurrentViewChangedListener}.
 */
public class AdapterViewPager extends ViewPager {

	/** The Recycler that also stores all detached views */
	private final RecycleBin mRecycler = new RecycleBin();

	/** Internally the base ViewPager.Adapter is needed which is driven by the given Adapter */
	private AdapterAdapterAdapter mAdapter;

	/** To get a reference to the current view when the current page changes */
	private OnCurrentViewChangedListener mOnCurrentViewChangedListener;

	/** To delegate user's OnPageChangeListener's callbacks */
	private OnPageChangeListener mOnPageChangeListener;

	/** To store references to the views that currently resides in the ViewPager */
	private final SparseArray<View> mCurrentViews = new SparseArray<View>(3);

	/** Cache color hint applied to the children and the scrap views */
	private int mCacheColorHint;


	/**
     * Layout params that remember the adapter view type of a child.
     */
	public static class LayoutParams extends ViewPager.LayoutParams {

		/**
		 * Adapter view type of the child, used by the RecycleBin to choose its scrap pile.
		 */
		int viewType;

		public LayoutParams() {
			super();
		}

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}
	}
	

	/***
	 * Convenience wrapper which supports {@link Adapter}s.
	 */
	class AdapterAdapterAdapter extends PagerAdapter {

		/**
		 * Pager objects are AdapterItemDescriptors, not views. Views are created and removed in
		 * batches in finishUpdate().
		 */
		private final Adapter mAdapter;
		private final ArrayList<AdapterItemDescriptor> mRemovedItems = new ArrayList<AdapterItemDescriptor>();
		private final ArrayList<AdapterItemDescriptor> mAddedItems = new ArrayList<AdapterItemDescriptor>();

		/** Forwards the updates of the given adapter to {@link AdapterAdapterAdapter} */
		private final DataSetObserver mObserver = new DataSetObserver() {

			// setViewTypeCount() rebuilds every pile, so existing scrap views are dropped here.
			@Override
			public void onChanged() {
				// the view type count may have changed
				mRecycler.setViewTypeCount(getViewTypeCount());
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				mRecycler.clear();
				notifyDataSetChanged();
			}
		};


		AdapterAdapterAdapter(Adapter adapter) {
			this.mAdapter = adapter;
			this.mAdapter.registerDataSetObserver(mObserver);
		}

		/**
		 * Must be called before this wrapper is dropped, or the wrapped adapter keeps notifying
		 * it.
		 */
		public void release() {
			this.mAdapter.unregisterDataSetObserver(mObserver);
		}

		@Override
		public void startUpdate(ViewGroup container) {
			// Each update batch starts with empty add and remove lists.
			mRemovedItems.clear();
			mAddedItems.clear();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object descriptor) {
			// collect all destroyed items, their views are removed in finishUpdate()
			mRemovedItems.add((AdapterItemDescriptor) descriptor);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// No view is created here; the descriptor is the key that isViewFromObject() matches
			// against.
			Object object = mAdapter.getItem(position);
			AdapterItemDescriptor descriptor = new AdapterItemDescriptor();
			descriptor.position = position;
			descriptor.object = object;
			// record added items to generate a View for each of them later in finishUpdate()
			mAddedItems.add(descriptor);
			return descriptor;
		}

		@Override
		public void finishUpdate(ViewGroup container) {

			// remove required detached views from the ViewGroup and recycle them
			for (int i = 0; i < container.getChildCount() && mRemovedItems.size() > 0; i++) {
				View v = container.getChildAt(i);
				for (int j = 0; j < mRemovedItems.size(); j++) {
					AdapterItemDescriptor removedItemDescriptor = mRemovedItems.get(j);
					if (isViewFromObject(v, removedItemDescriptor)) {
						container.removeView(v);
						i--;
						mRecycler.addScrapView(v);
						mRemovedItems.remove(j);
						mCurrentViews.delete(removedItemDescriptor.position);
						break;
					}
				}
			}

			// add required views to the ViewGroup
			for (AdapterItemDescriptor addedDescriptor : mAddedItems) {
				int position = addedDescriptor.position;

				// pull requested view
				View scrapView = mRecycler.getScrapView(position);
				View child = mAdapter.getView(position, scrapView, container);
				if (scrapView != null && child != scrapView) {
					mRecycler.addScrapView(scrapView);
				}

				// set the cache color hint
				if (mCacheColorHint != 0) {
					child.setDrawingCacheBackgroundColor(mCacheColorHint);
				}

				// prepare the layout for child
				ViewGroup.LayoutParams params = child.getLayoutParams();
				// Children need this pager's LayoutParams so the view type can be stored. Foreign
				// params are replaced by defaults, not copied.
				if (!checkLayoutParams(params)) {
					params = generateLayoutParams(params);
					child.setLayoutParams(params);
				}
				LayoutParams p = (LayoutParams) params;
				p.viewType = mAdapter.getItemViewType(position);

				// add to the ViewGroup
				addedDescriptor.view = child;
				container.addView(child);

				// special handling for initial view
				boolean populateCurrentView = mCurrentViews.size() == 0;
				mCurrentViews.put(position, child);
				if (populateCurrentView && mOnCurrentViewChangedListener != null) {
					mOnCurrentViewChangedListener.onCurrentViewChanged(child);
				}
			}

			mAddedItems.clear();
			mRemovedItems.clear();
		}

		@Override
		public int getItemPosition(Object object) {
			if (!(object instanceof AdapterItemDescriptor)) {
				return super.getItemPosition(object);
			}
			return super.getItemPosition(object);
		}

		@Override
		public int getCount() {
			return mAdapter.getCount();
		}

		@Override
		public boolean isViewFromObject(View view, Object descriptor) {
			return descriptor instanceof AdapterItemDescriptor
                    && view == ((AdapterItemDescriptor) descriptor).view;
		}

		int getItemViewType(int position) {
			return mAdapter.getItemViewType(position);
		}

		int getViewTypeCount() {
			return mAdapter.getViewTypeCount();
		}
	}


	/***
	 * Stores the detached views per view type so they can be reused.
	 */
	class RecycleBin {

		private int mViewTypeCount;
		private ArrayList<View>[] mScrapViews;
		private ArrayList<View> mCurrentScrap;
		private AbsListView.RecyclerListener mRecyclerListener;

		/**
		 * Rejects counts below 1. Replaces all piles, which discards current scrap; mCurrentScrap
		 * is always the same list as pile 0.
		 */
		public void setViewTypeCount(int viewTypeCount) {
			if (viewTypeCount < 1) {
				throw new IllegalArgumentException("Can't have a viewTypeCount < 1");
			}
			//noinspection unchecked
			ArrayList<View>[] scrapViews = new ArrayList[viewTypeCount];
			for (int i = 0; i < viewTypeCount; i++) {
				scrapViews[i] = new ArrayList<View>();
			}
			mViewTypeCount = viewTypeCount;
			mCurrentScrap = scrapViews[0];
			mScrapViews = scrapViews;
		}

		/**
		 * Negative types, such as Adapter.IGNORE_ITEM_VIEW_TYPE, are never recycled.
		 */
		public boolean shouldRecycleViewType(int viewType) {
			return viewType >= 0;
		}

		/**
		 * Clears the scrap heap.
		 */
		void clear() {
			final int typeCount = mViewTypeCount;
			if (typeCount == 1) {
				final ArrayList<View> scrap = mCurrentScrap;
				final int scrapCount = scrap.size();
				for (int i = 0; i < scrapCount; i++) {
					scrap.remove(scrapCount - 1 - i);
				}
			} else {
				for (int i = 0; i < typeCount; i++) {
					final ArrayList<View> scrap = mScrapViews[i];
					final int scrapCount = scrap.size();
					for (int j = 0; j < scrapCount; j++) {
						scrap.remove(scrapCount - 1 - j);
					}
				}
			}
		}

		View getScrapView(int position) {
			View view = null;
			if (mViewTypeCount == 1) {
				ArrayList<View> scrapViews = mCurrentScrap;
				int size = scrapViews.size();
				if (size > 0) {
					view = scrapViews.remove(size - 1);
				}
			} else {
				// An out-of-range type yields null, so the adapter builds a fresh view.
				int whichScrap = mAdapter.getItemViewType(position);
				if (whichScrap >= 0 && whichScrap < mScrapViews.length) {
					ArrayList<View> scrapViews = mScrapViews[whichScrap];
					int size = scrapViews.size();
					if (size > 0) {
						view = scrapViews.remove(size - 1);
					}
				}
			}
			return view;
		}

		void addScrapView(View scrap) {
			// The cast expects views added through finishUpdate(). Views with null params are not
			// recycled.
			LayoutParams lp = (LayoutParams) scrap.getLayoutParams();
			if (lp == null) {
				return;
			}

			int viewType = lp.viewType;
			if (!shouldRecycleViewType(viewType)) {
				return;
			}

			if (mViewTypeCount == 1) {
				mCurrentScrap.add(scrap);
			} else {
				// viewType must be below the view type count.
				mScrapViews[viewType].add(scrap);
			}

			if (mRecyclerListener != null) {
				mRecyclerListener.onMovedToScrapHeap(scrap);
			}
			pruneScrapViews();
		}

		private void pruneScrapViews() {
			// Caps each pile, e.g. an offscreen limit of 1 keeps at most 3 views per type. The
			// extras are taken from the end.
			final int maxViews = getOffscreenPageLimit() * 2 + 1;
			final int viewTypeCount = mViewTypeCount;
			final ArrayList<View>[] scrapViews = mScrapViews;
			for (int i = 0; i < viewTypeCount; ++i) {
				final ArrayList<View> scrapPile = scrapViews[i];
				int size = scrapPile.size();
				final int extras = size - maxViews;
				size--;
				for (int j = 0; j < extras; j++) {
					scrapPile.remove(size--);
				}
			}
		}

		void setCacheColorHint(int color) {
			if (mViewTypeCount == 1) {
				final ArrayList<View> scrap = mCurrentScrap;
				final int scrapCount = scrap.size();
				for (int i = 0; i < scrapCount; i++) {
					scrap.get(i).setDrawingCacheBackgroundColor(color);
				}
			} else {
				final int typeCount = mViewTypeCount;
				for (int i = 0; i < typeCount; i++) {
					final ArrayList<View> scrap = mScrapViews[i];
					final int scrapCount = scrap.size();
					for (int j = 0; j < scrapCount; j++) {
						scrap.get(j).setDrawingCacheBackgroundColor(color);
					}
				}
			}
		}
	}


	/** This class is used to identify children that were inserted via instantiateItem() */
	static class AdapterItemDescriptor {
		int position;
		Object object;
		View view;
	}


	/**
	 * This internal listener delegates the view change callbacks to the external listeners.
	 */
	public class DelegatingOnPageChangeListener implements OnPageChangeListener {

		/**
		 * Disallow-intercept is requested at most once per drag. Both flags reset when the drag
		 * ends.
		 */
		private boolean mDisallowInterceptFired;
		private boolean mIsBeingDragged;

		@Override
		public void onPageSelected(int position) {
			if (mOnPageChangeListener != null) {
				mOnPageChangeListener.onPageSelected(position);
			}
			if (mOnCurrentViewChangedListener != null) {
				mOnCurrentViewChangedListener.onCurrentViewChanged(getCurrentView());
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (mIsBeingDragged && !mDisallowInterceptFired) {
				ViewParent parent = AdapterViewPager.this.getParent();
				// getAdapter() must be set while pages scroll, since its count is read below.
				if (parent != null) {
					// a drag resting on the first or the last page without any offset
					// does not keep the parent from intercepting touch events
					boolean scrollAborted = (position == 0
                            || position == getAdapter().getCount() - 1)
                            && positionOffsetPixels == 0;

					if (!scrollAborted) {
						parent.requestDisallowInterceptTouchEvent(true);
						mDisallowInterceptFired = true;
					}
				}
			}

			if (mOnPageChangeListener != null) {
				mOnPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (state == SCROLL_STATE_DRAGGING) {
				mIsBeingDragged = true;
			} else {
				mIsBeingDragged = false;
				mDisallowInterceptFired = false;
			}
			if (mOnPageChangeListener != null) {
				mOnPageChangeListener.onPageScrollStateChanged(state);
			}
		}
	}

	/**
	 * Constructor.
	 * @param context Application background information.
	 */
	public AdapterViewPager(Context context) {
		super(context);
		// Registered through super so the overridden setter does not store it as the user
		// listener.
		super.setOnPageChangeListener(new DelegatingOnPageChangeListener());
	}

	/**
	 * Constructor.
	 * @param context Application background information.
	 * @param attrs Set of attributes.
	 */
	public AdapterViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnPageChangeListener(new DelegatingOnPageChangeListener());
	}

	@Override
	public final void setAdapter(PagerAdapter adapter) {
		// Only the Adapter overload is supported, because the recycling depends on the wrapper.
		throw new UnsupportedOperationException("Use setAdapter(Adapter adapter) or use a vanilla ViewPager");
	}

	/**
	 * Setter for the Adapter.
	 * @param adapter Is used to provide the views that that inserted into the ViewPager.
	 */
	@SuppressWarnings("deprecation")
	public final void setAdapter(Adapter adapter) {
		// Detaches the old wrapper's observer first. Passing null leaves the pager without an
		// adapter.
		if (mAdapter != null) {
			mAdapter.release();
		}
		if (adapter == null) {
			mAdapter = null;
		} else {
			mAdapter = new AdapterAdapterAdapter(adapter);
			// The recycler is sized before super.setAdapter() can start populating pages.
			mRecycler.setViewTypeCount(mAdapter.getViewTypeCount());
		}
		super.setAdapter(mAdapter);
	}

	/**
	 * Setter for the {@link OnCurrentViewChangedListener} to get hold pf the current viewPagers view.
	 * @param onCurrentViewChangedListener Will be invoked when the view changed.
	 */
	public void setOnCurrentViewChangedListener(OnCurrentViewChangedListener onCurrentViewChangedListener) {
		this.mOnCurrentViewChangedListener = onCurrentViewChangedListener;
	}

	/**
	 * Setter for the {@link OnPageChangeListener}
	 * @param listener to get notified when the Pager changes.
	 */
	@Override
	public void setOnPageChangeListener(OnPageChangeListener listener) {
		// Stored only; the DelegatingOnPageChangeListener forwards each callback to it.
		this.mOnPageChangeListener = listener;
	}

	/**
	 * Getter for the current view.
	 * @return The current view.
	 */
	public View getCurrentView() {
		// Null before the first population, or when the current item has no view in the map.
		return mCurrentViews.size() == 0 ? null : mCurrentViews.get(getCurrentItem());
	}

	@Override
	public int getSolidColor() {
		return mCacheColorHint;
	}

	/**
	 * When set to a non-zero value, this is a hint to the view that it can draw
	 * a preset color behind it, e.g. for transparent scrolling.
	 * @param color The expected color. 
	 */
	public void setCacheColorHint(int color) {
		// Covers attached children and scrap; views added later get the hint in finishUpdate().
		if (color != mCacheColorHint) {
			mCacheColorHint = color;
			int count = getChildCount();
			for (int i = 0; i < count; i++) {
				getChildAt(i).setDrawingCacheBackgroundColor(color);
			}
			mRecycler.setCacheColorHint(color);
		}
	}

	/**
	 * Getter for the cache hint.
	 * @return The currently set hint color for transparency.
	 */
	public int getCacheColorHint() {
		return mCacheColorHint;
	}

	/**
	 * Sets the recycler listener that will be notified whenever a child view is
	 * recycled.
	 * @param listener RecyclerListener
	 */
	public void setRecyclerListener(AbsListView.RecyclerListener listener) {
		mRecycler.mRecyclerListener = listener;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Scrap views are released when the pager leaves the window.
		mRecycler.clear();
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams();
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		// Ignores p and returns defaults with viewType 0, which finishUpdate() then overwrites.
		return generateDefaultLayoutParams();
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams && super.checkLayoutParams(p);
	}

	/**
	 * An external listener which is called if the current view, see {@link #getCurrentView()},
	 * changes because of a paging operation. After a page change, the new current view is passed
	 * to listener within this callback.
	 */
	public interface OnCurrentViewChangedListener {
		/**
		 * To get the current view in an external listener.
		 * @param currentView The current view.
		 */
		void onCurrentViewChanged(View currentView);
	}
}
