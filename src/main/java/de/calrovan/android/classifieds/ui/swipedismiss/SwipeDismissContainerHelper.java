/*
 * Wraps RecyclerView items in containers that reveal leave-behind images while swiped and then
 * show an undo bar instead of removing the item at once. createAndAttach builds a
 * SwipeDismissHelper and registers one SwipeDismissContainerAnimator as its swipe animator and
 * dismiss listener and as the RecyclerView's scroll and recycler listener. Each container moves
 * from normal to undoable on its first dismiss. A second dismiss, a dismiss of another item,
 * recycling, or scrolling far enough moves it to dismissed and calls onFinishDismiss. The undo
 * button calls onUndo, returns the container to normal and slides the content back in.
 */
package de.calrovan.android.classifieds.ui.swipedismiss;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.ui.recyclerview.UnionBackgroundItemDecoration;
import de.calrovan.android.classifieds.utils.Assert;

/**
 * Takes care of swipe/dismiss container creation.
 *
 * Create an instance, attach it to a RecyclerView and then use it to create swipe/dismiss
 * containers around recycler items.
 */
public class SwipeDismissContainerHelper {

	private final SwipeDismissHelper mSwipeDismissHelper;
	private final RecyclerView mRecyclerView;
	/**
	 * A single inner instance serves all four listener roles, and it reads mRecyclerView from this
	 * helper to reach sibling items.
	 */
	private final SwipeDismissContainerAnimator mAnimator = new SwipeDismissContainerAnimator();

	private SwipeDismissContainerHelper(RecyclerView rv) {
		mSwipeDismissHelper = new SwipeDismissHelper(rv.getContext());
		mRecyclerView = rv;
	}

	/**
	 * The constructor is private, so every helper a caller gets has already been attached exactly
	 * once.
	 */
	public static SwipeDismissContainerHelper createAndAttach(RecyclerView rv) {
		SwipeDismissContainerHelper helper = new SwipeDismissContainerHelper(rv);
		helper.attach();
		return helper;
	}

	private void attach() {
		// setup the default swipe/dismiss helper
		mSwipeDismissHelper
				.attach(mRecyclerView)
				.setSwipeItemAnimator(mAnimator)
				.setOnSwipeDismissListener(mAnimator);

		// while scrolling, fade out the undo controls and finish pending dismisses
		mRecyclerView.setOnScrollListener(mAnimator);

		// finish any pending dismiss of views that get recycled
		mRecyclerView.setRecyclerListener(mAnimator);

		// while in the process of swiping/dismissing, the background isn't transparent,
		// we have to fill it with a solid color
		mRecyclerView.addItemDecoration(
				new UnionBackgroundItemDecoration(mRecyclerView.getContext(),
						R.color.swipedismiss_container_background)
						.includeTopEdge(true)
		);
	}

	public SwipeDismissContainerHelper addOnSwipeStateChangeListener(
			SwipeDismissHelper.OnSwipeStateChangeListener listener) {
		mSwipeDismissHelper.addOnSwipeStateChangeListener(listener);
		return this;
	}

	public boolean removeOnSwipeStateChangeListener(SwipeDismissHelper.OnSwipeStateChangeListener onSwipeStateChangeListener) {
		return mSwipeDismissHelper.removeOnSwipeStateChangeListener(onSwipeStateChangeListener);
	}

	public SwipeDismissContainer createContainer(@LayoutRes int layoutId,
			SwipeDismissContainerCallback callback) {
		Context context = mRecyclerView.getContext();
		SwipeDismissContainer swipeDismissContainer = new SwipeDismissContainer(context);
		swipeDismissContainer.setCallback(callback);

		// Inflating with mContent as parent but attachToRoot false builds layout params for that
		// parent, and setContentView then adds the view.
		View contentView = LayoutInflater
				.from(context)
				.inflate(layoutId, swipeDismissContainer.mContent, false);
		swipeDismissContainer.setContentView(contentView);

		return swipeDismissContainer;
	}

	/**
	 * Needs no helper instance and takes its context from the content view, so it can run before
	 * any RecyclerView exists.
	 */
	public static SwipeDismissContainer createContainer(View contentView,
			SwipeDismissContainerCallback callback) {
		SwipeDismissContainer swipeDismissContainer = new SwipeDismissContainer(contentView.getContext());
		swipeDismissContainer.setCallback(callback);
		swipeDismissContainer.setContentView(contentView);

		return swipeDismissContainer;
	}

	public void finishPendingDismisses() {
		// Only children currently attached to the RecyclerView are visited, and non-container
		// children are skipped.
		for (int i = mRecyclerView.getChildCount() - 1; i >= 0; i--) {
			View child = mRecyclerView.getChildAt(i);
			finishPendingDismiss(child);
		}
	}

	private static float interpolateFloat(float progress, float startValue, float endValue,
			Interpolator interpolator) {
		progress = interpolator.getInterpolation(progress);
		return interpolateFloat(progress, startValue, endValue);
	}

	private static float interpolateFloat(float progress, float startValue, float endValue) {
		// Linear blend, for example progress 0.5 from 1 to 0.6 gives 1 + 0.5 × (−0.4) = 0.8.
		return startValue + (progress * (endValue - startValue));
	}

	private static final void finishPendingDismiss(View child) {
		if (child instanceof SwipeDismissContainerHelper.SwipeDismissContainer) {
			SwipeDismissContainerHelper.SwipeDismissContainer swipeDismissContainer = (SwipeDismissContainerHelper.SwipeDismissContainer) child;
			swipeDismissContainer.finishPendingDismiss();
		}
	}

	/**
	 * The item view passed in is wrapped in a new container, which becomes this holder's itemView,
	 * and container callbacks are forwarded to the hook methods below.
	 */
	public static abstract class ViewHolder extends RecyclerView.ViewHolder {

		protected final SwipeDismissContainer mSwipeDismissContainer;

		public ViewHolder(View itemView) {
			super(new SwipeDismissContainer(itemView.getContext()));
			mSwipeDismissContainer = (SwipeDismissContainer) this.itemView;
			mSwipeDismissContainer.setContentView(itemView);

			mSwipeDismissContainer.setCallback(new SwipeDismissContainerCallback() {
				@Override
				public void onPrepareDismiss(View view) {
					ViewHolder.this.onPrepareDismiss();
				}

				@Override
				public void onFinishDismiss(View view) {
					ViewHolder.this.onFinishDismiss();
				}

				@Override
				public void onUndo(View view) {
					ViewHolder.this.onUndo();
				}
			});
		}

		protected void onPrepareDismiss() {
		}

		protected abstract void onFinishDismiss();

		protected void onUndo() {
		}

		public void reset() {
			mSwipeDismissContainer.reset();
		}
	}

	public static class SwipeDismissContainer extends FrameLayout implements View.OnClickListener {

		/**
		 * Bounds checked by setState, and the three states below must stay inside them.
		 */
		private static final int STATE_MIN = 0;
		private static final int STATE_MAX = 2;
		private static final int STATE_NORMAL = 0;
		private static final int STATE_UNDOABLE = 1;
		private static final int STATE_DISMISSED = 2;
		private static final Interpolator mControlsInterpolator = new DecelerateInterpolator();
		private ViewGroup mControls;
		private ViewGroup mContent;
		private ImageView mLeaveBehindRight;
		private ImageView mLeaveBehindLeft;
		private Button mUndoButton;
		private TextView mActionLabel;
		private ViewGroup mLeaveBehinds;
		private SwipeDismissContainerCallback mCallback;
		private int mState = STATE_NORMAL;

		public SwipeDismissContainer(Context context) {
			this(context, null);
		}

		public SwipeDismissContainer(Context context, AttributeSet attrs) {
			this(context, attrs, 0);
		}

		public SwipeDismissContainer(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			// Full width and wrapped height, so the container takes the height of its content.
			setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT));
			LayoutInflater.from(context).inflate(R.layout.swipedismiss_container, this);
			// These lookups need every id to exist in the swipedismiss_container layout, because
			// the casts and later calls fail otherwise.
			mControls = (ViewGroup) findViewById(R.id.swipedismiss_controls);
			mContent = (ViewGroup) findViewById(R.id.swipedismiss_content);
			mLeaveBehinds = (ViewGroup) findViewById(R.id.swipedismiss_leavebehind);
			mLeaveBehindLeft = (ImageView) findViewById(R.id.swipedismiss_leavebehind_left);
			mLeaveBehindRight = (ImageView) findViewById(R.id.swipedismiss_leavebehind_right);
			mActionLabel = (TextView) findViewById(R.id.swipedismiss_control_text);
			mUndoButton = (Button) findViewById(R.id.swipedismiss_control_undo);
			mUndoButton.setOnClickListener(this);
		}

		public void setCallback(SwipeDismissContainerCallback callback) {
			mCallback = callback;
		}

		public void setContentView(View view) {
			// The content frame holds one child, and any earlier content view is dropped.
			mContent.removeAllViews();
			mContent.addView(view);
		}

		/**
		 * The same drawable goes on both sides, and onSwipe decides which one is visible.
		 */
		public void setLeaveBehind(@DrawableRes int resId) {
			mLeaveBehindLeft.setImageResource(resId);
			mLeaveBehindRight.setImageResource(resId);
		}

		public void setActionText(@StringRes int resId) {
			mActionLabel.setText(resId);
		}

		void reset() {
			// Offsets and alpha are cleared here because onSwipe moves views by offsetLeftAndRight
			// and changes alpha.
			mControls.setVisibility(INVISIBLE);
			mControls.setLeft(0);
			mContent.setAlpha(1);
			mContent.setVisibility(VISIBLE);
			mContent.setLeft(0);
			mLeaveBehindLeft.setVisibility(INVISIBLE);
			mLeaveBehindRight.setVisibility(INVISIBLE);
			mLeaveBehinds.setVisibility(VISIBLE);
			setState(STATE_NORMAL);
		}

		/**
		 * Needs a callback to be set first, since onPrepareDismiss is called unconditionally after
		 * the controls replace the content.
		 */
		void setUndoable() {
			mControls.setAlpha(1);
			mControls.setLeft(0);
			mControls.setVisibility(VISIBLE);
			mContent.setVisibility(INVISIBLE);
			mLeaveBehinds.setVisibility(INVISIBLE);
			setState(STATE_UNDOABLE);
			mCallback.onPrepareDismiss(this);
		}

		/**
		 * Returns true only when the container was undoable, and a normal or dismissed container
		 * is left unchanged.
		 */
		boolean finishPendingDismiss() {
			boolean pendingDismiss = mState == STATE_UNDOABLE;
			if (pendingDismiss) {
				mControls.setVisibility(INVISIBLE);
				mContent.setVisibility(INVISIBLE);
				mLeaveBehinds.setVisibility(INVISIBLE);
				setState(STATE_DISMISSED);
				mCallback.onFinishDismiss(this);
			}
			return pendingDismiss;
		}

		@SuppressWarnings("ResourceType")
		void setState(int state) {
			Assert.assertBetween(state, STATE_MIN, STATE_MAX, "Invalid state specified.");
			mState = state;
		}

		/**
		 * A dismissed container cannot be swiped again until reset.
		 */
		boolean isDismissible() {
			return mState == STATE_NORMAL || mState == STATE_UNDOABLE;
		}

		void onSwipe(int dxTotal, int dx) {
			// dxTotal is the total offset of the gesture and dx is the latest step, and only dx is
			// applied as an offset. With width 400 and dxTotal 200 the fraction is 0.5, giving
			// alpha 0.8. It is not clamped, so dxTotal 800 gives alpha 0.2.
			float dxAbsoluteNormal = Math.abs((float) dxTotal / getWidth());
			switch (mState) {
				case STATE_NORMAL:
					mContent.offsetLeftAndRight(dx);
					mContent.setAlpha(interpolateFloat(dxAbsoluteNormal, 1f, 0.6f));
					// A swipe to the right uncovers the left side, so the left image shows, and
					// the right image shows for a swipe to the left.
					mLeaveBehindLeft.setVisibility(dxTotal > 0 ? VISIBLE : INVISIBLE);
					mLeaveBehindRight.setVisibility(dxTotal < 0 ? VISIBLE : INVISIBLE);
					break;
				case STATE_UNDOABLE:
					mControls.offsetLeftAndRight(dx);
					mControls.setAlpha(interpolateFloat(dxAbsoluteNormal, 1f, 0.6f));
					break;
			}
		}

		void onSwipeOther(int dxTotal, int dx) {
			// Swiping another item fades this container's undo bar in proportion to that swipe's
			// distance across this width.
			fadeControls(dxTotal, getWidth());
		}

		private float fadeControls(float pos, float total) {
			// −1 means the container is not undoable, so the percentage ≥ 1 check in onScrolled
			// cannot finish it. Otherwise the fraction is clamped to 1, so alpha stops at 0.
			float fadePercentage = mState == STATE_UNDOABLE
					? Math.min(1, Math.abs(pos / total))
					: -1;
			if (mState == STATE_UNDOABLE) {
				mControls.setAlpha(interpolateFloat(
						fadePercentage, 1, 0, mControlsInterpolator));
			}
			return fadePercentage;
		}

		@Override
		public void onClick(View v) {
			// Clicks are ignored unless undo is pending, so an undo cannot follow a finished
			// dismiss.
			if (v == mUndoButton && mState == STATE_UNDOABLE) {
				mCallback.onUndo(this);
				reset();

				// slide the content back into view
				mContent.setTranslationX(getWidth());
				mContent.animate().translationX(0);
			}
		}
	}

	public interface SwipeDismissContainerCallback {
		public void onPrepareDismiss(View v);

		public void onFinishDismiss(View v);

		public void onUndo(View v);
	}

	private class SwipeDismissContainerAnimator extends RecyclerView.OnScrollListener implements
			SwipeDismissHelper.SwipeItemAnimator, SwipeDismissHelper.OnSwipeDismissListener,
			RecyclerView.RecyclerListener {

		/**
		 * Pixel margin from the top or bottom edge at which a scrolled undoable item finishes
		 * fading.
		 */
		private static final int EDGE_DISTANCE = 150;
		/**
		 * Reused for every hit-rect query to avoid an allocation per child per scroll event.
		 */
		private Rect r = new Rect();
		/**
		 * Vertical scroll accumulated since the list last became idle.
		 */
		int scrollDy = 0;

		@Override
		public void onSwipe(View view, int dxTotal, int dx) {
			SwipeDismissContainer swipeDismissContainer = (SwipeDismissContainer) view;
			swipeDismissContainer.onSwipe(dxTotal, dx);

			for (int i = mRecyclerView.getChildCount() - 1; i >= 0; i--) {
				View child = mRecyclerView.getChildAt(i);
				if (child != view && child instanceof SwipeDismissContainer) {
					SwipeDismissContainer swipeDismissContainerOther = (SwipeDismissContainer) child;
					swipeDismissContainerOther.onSwipeOther(dxTotal, dx);
				}
			}
		}

		@Override
		public boolean isDismissible(View view) {
			boolean dismissible = false;
			if (view instanceof SwipeDismissContainer) {
				SwipeDismissContainer swipeDismissContainer = (SwipeDismissContainer) view;
				dismissible = swipeDismissContainer.isDismissible();
			}
			return dismissible;
		}

		@Override
		public void onDismissed(View view) {
			SwipeDismissContainer swipeDismissContainer = (SwipeDismissContainer) view;
			// The first dismiss only makes the item undoable, and a dismiss of an item that is
			// already undoable finalizes it.
			if (!swipeDismissContainer.finishPendingDismiss()) {
				swipeDismissContainer.setUndoable();
			}

			// Every other attached item with a pending undo is finalized, so among attached
			// children only this one can stay undoable.
			for (int i = mRecyclerView.getChildCount() - 1; i >= 0; i--) {
				View child = mRecyclerView.getChildAt(i);
				if (child != view) {
					finishPendingDismiss(child);
				}
			}
		}

		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			// State 0 is the idle scroll state, and rerunning onScrolled with a zero total takes
			// its idle branch.
			if (newState == 0) {
				scrollDy = 0;
				onScrolled(recyclerView, 0, 0);
			}
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			scrollDy += dy;
			for (int i = recyclerView.getChildCount() - 1; i >= 0; i--) {
				View child = recyclerView.getChildAt(i);
				if (child instanceof SwipeDismissContainer) {
					SwipeDismissContainer container = (SwipeDismissContainer) child;
					if (container.mState == SwipeDismissContainer.STATE_UNDOABLE) {
						child.getHitRect(r);
						int swipeDistance;
						int targetDistance;
						// Scrolling up moves items down, so the distance runs from the item's
						// bottom to a line EDGE_DISTANCE above the list bottom. Because r is
						// measured after the scroll, scrolled plus remaining stays about constant,
						// and the fade reaches 1 as the item reaches that line. For example,
						// height 1000, bottom 600 and scrollDy −100 give 250 remaining, a target
						// of 350 and a fade of about 0.29.
						if (scrollDy < 0) {
							swipeDistance = (recyclerView.getHeight() - EDGE_DISTANCE) - r.bottom;
							targetDistance = Math.abs(scrollDy) + swipeDistance;
						} else if (scrollDy > 0) {
							swipeDistance = r.top - EDGE_DISTANCE;
							targetDistance = Math.abs(scrollDy) + swipeDistance;
						} else {
							// At idle, undoable items scrolled fully out of view are finalized,
							// and visible ones get full alpha back because a fraction of 0 maps to
							// alpha 1.
							if (r.bottom < 0 || r.top > recyclerView.getHeight()) {
								container.finishPendingDismiss();
								continue;
							}
							container.fadeControls(0, 1);
							continue;
						}
						// we want a minimum distance over which to scroll to make for
						// more graceful animation completion
						if (targetDistance < r.height()) {
							// For example, a 200 px item with target 150 and scroll 100 gets
							// target 300, so the fade is spread over at least one item height.
							targetDistance = Math.abs(scrollDy) + r.height();
						}
						float percentage = container.fadeControls(Math.abs(scrollDy), targetDistance);
						// A fully faded undo bar finalizes the dismiss.
						if (percentage >= 1) {
							container.finishPendingDismiss();
						}
					}
				}
			}
		}

		@Override
		public void onViewRecycled(RecyclerView.ViewHolder holder) {
			// A recycled view with a pending undo is finalized first, so onFinishDismiss fires
			// before the view is reused.
			finishPendingDismiss(holder.itemView);
		}
	}
}
