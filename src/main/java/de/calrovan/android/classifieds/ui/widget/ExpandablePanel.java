package de.calrovan.android.classifieds.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import de.calrovan.android.classifieds.R;

import java.util.HashSet;
import java.util.Set;

/**
 * Provides an easy-to-use panel implementation that is
 * - expandable
 * - collapsible
 * - animated with smooth expand and collapse animations
 * <p/>
 * The view is designed to be inflated from the layout system, so both layout resources and
 * attributes must be specified to customize the panel behavior to the application.
 * The ExpandablePanel derives from {@code LinearLayout}. It needs to know which of its
 * children is the handle and which is the content that will be expanded/collapsed.
 */
public class ExpandablePanel extends LinearLayout {
	// ID of the handle child.
	private final int mHandleId;

	// ID of the content child.
	private final int mContentId;

	// Height of the content when the panel is collapsed.
	private int mCollapsedHeight = 0;

	// Layout height of the content as inflated, used when the panel is expanded.
	private int mOriginalHeight;

	// Height of the content.
	private int mContentHeight = 0;

	// Duration of the animation, in ms.
	private int mAnimationDuration = 0;

	// Overscroll value, in pixels.
	private int mOverscrollMargin = 0;

	// True if the panel is in its expanded/open state.
	private boolean mExpanded = false;

	// The handle.
	private View mHandle;

	// The content.
	private View mContent;

	// Temporary rect.
	private Rect mTmpRect = new Rect();

	// The listeners for expand/collapse events.
	private Set<OnExpandListener> mListeners = new HashSet<OnExpandListener>();

	/**
	 * Listener interface for the expand/collapse events of the panel.
	 */
	public interface OnExpandListener {

		/**
		 * Called before the panel starts expanding.
		 *
		 * @param handle  The handle view. (All panels)
		 * @param content The content view. (All panels)
		 */
		void onBeforeExpand(View handle, View content);

		/**
		 * Called after the panel has been fully expanded.
		 *
		 * @param handle  The handle view. (All panels)
		 * @param content The content view. (All panels)
		 */
		void onAfterExpand(View handle, View content);

		/**
		 * Called before the panel starts collapsing.
		 *
		 * @param handle  The handle view. (All panels)
		 * @param content The content view. (All panels)
		 */
		void onBeforeCollapse(View handle, View content);

		/**
		 * Called after the panel has been fully collapsed.
		 *
		 * @param handle  The handle view. (All panels)
		 * @param content The content view. (All panels)
		 */
		void onAfterCollapse(View handle, View content);
	}

	/**
	 * No-op implementation; subclasses override only the callbacks they need.
	 */
	public static class DefaultOnExpandListener implements OnExpandListener {

		@Override
		public void onBeforeExpand(View handle, View content) {
		}

		@Override
		public void onAfterExpand(View handle, View content) {
		}

		@Override
		public void onBeforeCollapse(View handle, View content) {
		}

		@Override
		public void onAfterCollapse(View handle, View content) {
		}
	}

	/**
	 * Creates a panel that is meant to be inflated from a layout xml file. This panel must have
	 * to children view, one that is identified as the handle, and one that is identified as the
	 * content. Additionally, the handle and content must be different.
	 * <p/>
	 * Note: If the handle or the content attribute is missing, an IllegalArgumentException is thrown.
	 *
	 * @param context Context that we will inflate to.
	 * @param attrs   XML attributes.
	 */
	public ExpandablePanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandablePanel, 0, 0);
			try {
				// Indices 0 to 4 must match the attribute order in R.styleable.ExpandablePanel.
				mCollapsedHeight = a.getDimensionPixelSize(2, 0);
				// Without an attribute, the platform's medium animation time is used.
				mAnimationDuration = a.getInteger(3, getResources().getInteger(android.R.integer.config_mediumAnimTime));
				mOverscrollMargin = a.getDimensionPixelSize(4, 0);

				// Must be called before setting handle and content.
				int handleId = a.getResourceId(0, 0);
				if (handleId == 0) {
					throw new IllegalArgumentException("The handle attribute is required and must refer "
							+ "to a valid child.");
				}
				int contentId = a.getResourceId(1, 0);
				if (contentId == 0) {
					throw new IllegalArgumentException("The content attribute is required and must refer "
							+ "to a valid child.");
				}
				mHandleId = handleId;
				mContentId = contentId;
			} finally {
				// Runs also when a required attribute is missing and an exception is thrown.
				a.recycle();
			}
		} else {
			throw new IllegalArgumentException("ExpandablePanel must at least have a handle and content attribute");
		}
	}

	/**
	 * Adds a listener that will be notified when expand/collapse events occur.
	 *
	 * @param listener The listener to notify.
	 */
	public boolean addOnExpandListener(OnExpandListener listener) {
		// A listener already added is kept once and returns false. Iteration order over the set is
		// not defined.
		return mListeners.add(listener);
	}

	/**
	 * Removes an expand/collapse listener.
	 *
	 * @param listener The listener to remove.
	 */
	public boolean removeOnExpandListener(OnExpandListener listener) {
		return mListeners.remove(listener);
	}


	/**
	 * Set a new collapsedHeight.
	 *
	 * @param collapsedHeight The new collapsedHeight.
	 */
	public void setCollapsedHeight(int collapsedHeight) {
		mCollapsedHeight = collapsedHeight;
	}

	/**
	 * Set a new animationDuration.
	 *
	 * @param animationDuration The new animationDuration in milliseconds.
	 */
	public void setAnimationDuration(int animationDuration) {
		mAnimationDuration = animationDuration;
	}


	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mHandle = findViewById(mHandleId);
		if (mHandle == null) {
			throw new IllegalArgumentException("The handle attribute is must refer " +
					"to an existing child.");
		}

		mContent = findViewById(mContentId);
		if (mContent == null) {
			throw new IllegalArgumentException("The content attribute must refer " +
					"to an existing child.");
		}

		// Listeners are registered before closePanel so a handle or content that listens gets the
		// initial collapse events.
		if (mHandle instanceof OnExpandListener) {
			addOnExpandListener((OnExpandListener) mHandle);
		}
		if (mContent instanceof OnExpandListener) {
			addOnExpandListener((OnExpandListener) mContent);
		}

		ViewGroup.LayoutParams lp = mContent.getLayoutParams();
		// Captured before closePanel overwrites lp.height; openPanel restores this value.
		mOriginalHeight = lp.height;

		// The panel always starts collapsed.
		closePanel(true);

		mHandle.setOnClickListener(new PanelToggler());
	}

	/**
	 * Gets the handle view of this ExpandablePanel.
	 *
	 * @return The handle.
	 */
	public View getHandle() {
		return mHandle;
	}

	/**
	 * Gets the content view of this ExpandablePanel.
	 *
	 * @return The content.
	 */
	public View getContent() {
		return mContent;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Always hide the handle if the content measures less than the minimum.
		mContent.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
		mContentHeight = mContent.getMeasuredHeight();
		if (mContentHeight < mCollapsedHeight) {
			mHandle.setVisibility(GONE);
		} else {
			mHandle.setVisibility(VISIBLE);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	static class SavedState extends BaseSavedState {
		boolean isOpen;

		SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in) {
			super(in);
			isOpen = (in.readInt() != 0);
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			// Must be written in the same order the Parcel constructor reads it.
			out.writeInt(isOpen ? 1 : 0);
		}

		public static final Parcelable.Creator<SavedState> CREATOR
				= new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();

		SavedState ss = new SavedState(superState);
		ss.isOpen = mExpanded;
		return ss;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Assumes the state was produced by onSaveInstanceState. Restoring dispatches both events
		// so listeners such as the handle show the restored state.
		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());

		if (ss.isOpen) {
			openPanel(true);
		} else {
			closePanel(true);
		}
	}

	protected void dispatchOnBeforeExpand() {
		for (OnExpandListener lst : mListeners) {
			lst.onBeforeExpand(mHandle, mContent);
		}
	}

	protected void dispatchOnAfterExpand() {
		for (OnExpandListener lst : mListeners) {
			lst.onAfterExpand(mHandle, mContent);
		}
	}

	protected void dispatchOnBeforeCollapse() {
		for (OnExpandListener lst : mListeners) {
			lst.onBeforeCollapse(mHandle, mContent);
		}
	}

	protected void dispatchOnAfterCollapse() {
		for (OnExpandListener lst : mListeners) {
			lst.onAfterCollapse(mHandle, mContent);
		}
	}

	/**
	 * Collapse the panel to the collapsed height.
	 */
	public void closePanel() {
		closePanel(true);
	}

	/**
	 * callOnBefore is false when the animation has already sent the "before" event.
	 */
	private void closePanel(boolean callOnBefore) {
		if (callOnBefore) {
			dispatchOnBeforeCollapse();
		}

		ViewGroup.LayoutParams lp = mContent.getLayoutParams();
		lp.height = mCollapsedHeight;
		mContent.setLayoutParams(lp);
		mExpanded = false;

		dispatchOnAfterCollapse();
	}

	/**
	 * Expand the panel to show the content view.
	 */
	public void openPanel() {
		openPanel(true);
	}

	private void openPanel(boolean callOnBefore) {
		if (callOnBefore) {
			dispatchOnBeforeExpand();
		}

		ViewGroup.LayoutParams lp = mContent.getLayoutParams();
		// Restores the inflated layout height (possibly a constant such as wrap_content), not the
		// measured height.
		lp.height = mOriginalHeight;
		mContent.setLayoutParams(lp);
		mExpanded = true;

		dispatchOnAfterExpand();
	}

	/**
	 * Animation that controls the expansion/collapse.
	 */
	private class ExpandAnimation extends Animation {

		private final int mStartHeight;
		private final int mDeltaHeight;
		private ScrollView mAncestorScrollView;
		private View mAncestorScrollViewChild;

		public ExpandAnimation(int startHeight, int endHeight) {
			mStartHeight = startHeight;
			mDeltaHeight = endHeight - startHeight;
			// Only expansion looks for a scroll view; a collapse never scrolls.
			if (isExpanding()) {
				findAncestorScrollView();
			}
		}

		/**
		 * Walks up the parents to the nearest ScrollView. Each step adds the view's left and top,
		 * so the rectangle ends up in the coordinates of the ScrollView's direct child. That is
		 * the view passed to requestChildRectangleOnScreen.
		 */
		private void findAncestorScrollView() {
			// Find the scroll view.
			Rect rc = mTmpRect;
			rc.set(0, 0, getWidth(), mStartHeight);

			View view = ExpandablePanel.this;
			while (true) {
				ViewParent parent = view.getParent();
				// Reaching the root, or a parent that is not a View, leaves mAncestorScrollView
				// null, so no scrolling happens.
				if (parent == null || !(parent instanceof View)){
					return;
				}
				if (parent instanceof ScrollView) {
					mAncestorScrollViewChild = view;
					mAncestorScrollView = (ScrollView) parent;
					break;
				}
				rc.offset(view.getLeft(), view.getTop());
				view = (View) parent;
			}
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			if (!hasEnded()) {
				ViewGroup.LayoutParams lp = mContent.getLayoutParams();
				// Height grows linearly with the interpolated time; for example, from 0 to 200 at
				// time 0.5 the content is 100 pixels high.
				int height = (int) (mStartHeight + mDeltaHeight * interpolatedTime);
				lp.height = height;
				mContent.setLayoutParams(lp);

				// Scroll the content into view.
				if (mAncestorScrollView != null) {
					Rect rc = mTmpRect;
					// The rectangle keeps its left, right and top from findAncestorScrollView. Its
					// bottom is the panel's height with the content swapped for the current
					// animated height, plus the overscroll margin, so the growing bottom edge
					// stays visible.
					rc.bottom = rc.top + ExpandablePanel.this.getHeight()
							- mContent.getHeight() + height + mOverscrollMargin;
					mAncestorScrollView.requestChildRectangleOnScreen(
							mAncestorScrollViewChild, rc, true);
				}
			}
		}

		@Override
		public boolean willChangeBounds() {
			return true;
		}

		public boolean isExpanding() {
			// A zero height change counts as collapsing.
			return mDeltaHeight > 0;
		}
	}

	/**
	 * Toggle the expandable panel when its handle is clicked.
	 */
	private class PanelToggler implements OnClickListener, Animation.AnimationListener {
		ExpandAnimation mAnimation;

		@Override
		public void onClick(View v) {
			// Clicks during a running animation are ignored; mAnimation is cleared only when it
			// ends.
			if (mAnimation == null) {
				if (mExpanded) {
					// Collapsing starts from the last measured content height, not from the
					// inflated layout height.
					mAnimation = new ExpandAnimation(mContentHeight, mCollapsedHeight);
				} else {
					mAnimation = new ExpandAnimation(mCollapsedHeight, mContentHeight);
				}
				mAnimation.setDuration(mAnimationDuration);
				mAnimation.setAnimationListener(this);
				ViewGroup.LayoutParams lp = mContent.getLayoutParams();
				// A content of height 0 is raised to 1 pixel before starting. Animations advance
				// while the view draws, and a zero-height view might not be drawn.
				if (lp.height == 0) {
					lp.height = 1;
					mContent.setLayoutParams(lp);
				}
				mContent.startAnimation(mAnimation);
			}
		}

		@Override
		public void onAnimationStart(Animation animation) {
			if (mAnimation.isExpanding()) {
				dispatchOnBeforeExpand();
			} else {
				dispatchOnBeforeCollapse();
			}
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			boolean isExpanding = mAnimation.isExpanding();
			// Cleared before openPanel/closePanel so a later click can start a new animation. The
			// "before" event is not sent again because onAnimationStart already sent it.
			mAnimation = null;
			if (isExpanding) {
				openPanel(false);
			} else {
				closePanel(false);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}
}
