/*
 * Lets the user drag RecyclerView items sideways and dismiss them. A touch listener registered by
 * attach sees every touch on the list and averages the x of all active pointers into a focal
 * point. It picks the child under that point when the dismiss listener accepts it, and gives the
 * horizontal offset from the down position to a Flinger for that view. On release or fling, the
 * Flinger uses a Scroller to animate the offset back to zero or out to the full view width, one
 * animation frame at a time. It reports a dismissal once the view has travelled its whole width;
 * offsets reach the view only through the current SwipeItemAnimator.
 */
package de.calrovan.android.classifieds.ui.swipedismiss;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import de.calrovan.android.classifieds.utils.Assert;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class SwipeDismissHelper {

    /**
     * The list the touch listener is registered on, set by attach; touch handling and Flinger
     * frame posting both use it.
     */
    private RecyclerView mRecyclerView;

    /**
     * Notified in insertion order when a swipe starts and stops; a listener added twice is
     * notified twice.
     */
    private List<OnSwipeStateChangeListener> mOnSwipeStateChangeListeners = new LinkedList<>();

    /**
     * The default moves the view by each delta and is not an OnSwipeStateChangeListener, so it
     * never enters the listener list.
     */
    private SwipeItemAnimator mSwipeItemAnimator = TranslatingSwipeItemAnimator.INSTANCE;

    /**
     * A single instance, so attach and detach add and remove the same object.
     */
    private final OnItemTouchListener mItemTouchListener;

    /**
     * While null, checkNewView accepts no item, so nothing can be swiped, and onDismissed is
     * skipped.
     */
    private OnSwipeDismissListener mOnSwipeDismissListener;

    public SwipeDismissHelper(Context context) {
        mItemTouchListener = new OnItemTouchListener(context);
    }

    public static SwipeDismissHelper createAndAttach(RecyclerView recyclerView) {
        SwipeDismissHelper swipeDismissHelper = new SwipeDismissHelper(recyclerView.getContext());
        swipeDismissHelper.attach(recyclerView);
        return swipeDismissHelper;
    }

    /**
     * Not allowed to be invoked on other threads then the thread where the RecyclerView is running.
     */
    public SwipeDismissHelper attach(RecyclerView recyclerView) {
        Assert.assertMainLooper();
        // A helper already bound to a list is unhooked first, so it never listens on two lists at
        // once.
        if (mRecyclerView != null) {
            detach();
        }
        mRecyclerView = recyclerView;
        recyclerView.addOnItemTouchListener(mItemTouchListener);
        return this;
    }

    /**
     * Not allowed to be invoked on other threads then the thread where the RecyclerView is running.
     */
    public void detach() {
        Assert.assertMainLooper();
        if (mRecyclerView != null) {
            mRecyclerView.removeOnItemTouchListener(mItemTouchListener);
        }
    }

    public SwipeDismissHelper setOnSwipeDismissListener(OnSwipeDismissListener onSwipeDismissListener) {
        mOnSwipeDismissListener = onSwipeDismissListener;
        return this;
    }

    public SwipeDismissHelper addOnSwipeStateChangeListener(OnSwipeStateChangeListener onSwipeStateChangeListener) {
        mOnSwipeStateChangeListeners.add(onSwipeStateChangeListener);
        return this;
    }

    /**
     * Removes one occurrence and returns false when the listener was not registered.
     */
    public boolean removeOnSwipeStateChangeListener(OnSwipeStateChangeListener onSwipeStateChangeListener) {
        return mOnSwipeStateChangeListeners.remove(onSwipeStateChangeListener);
    }

    public SwipeDismissHelper setSwipeItemAnimator(SwipeItemAnimator swipeItemAnimator) {
        // An animator that is also a state listener stays in the list only while it is the active
        // one: the old one is removed before the swap and the new one added after it.
        if (mSwipeItemAnimator instanceof OnSwipeStateChangeListener) {
            removeOnSwipeStateChangeListener((OnSwipeStateChangeListener) mSwipeItemAnimator);
        }
        mSwipeItemAnimator = swipeItemAnimator;
        if (swipeItemAnimator instanceof OnSwipeStateChangeListener) {
            addOnSwipeStateChangeListener((OnSwipeStateChangeListener) swipeItemAnimator);
        }
        return this;
    }

    /**
     * Tracks touches on the RecyclerView and drives the horizontal swiping of dismissible items.
     */
    private class OnItemTouchListener implements RecyclerView.OnItemTouchListener {
        private final int mMinimumFlingVelocity;
        private final int mMaximumFlingVelocity;
        /**
         * Distance in pixels the focal point must move from the down position before a drag counts
         * as a swipe.
         */
        private final double mTouchSlop;
        /**
         * True from ACTION_DOWN until the slop is first exceeded; while true, moves are not
         * consumed.
         */
        private boolean mAlwaysInTapRegion;
        /**
         * Focal x at the last dispatched position, used to drop moves smaller than a pixel.
         */
        private float mLastFocusX;
        /**
         * Focal x that maps to offset zero; shifted by the current offset when an animating item
         * is grabbed again.
         */
        private float mDownFocusX;
        private VelocityTracker mVelocityTracker;
        /**
         * The item being swiped, or null when the touch is not on a dismissible item.
         */
        private View mDownView;
        private Flinger mFlinger;
        Set<Flinger> mRunningFlingers = new HashSet<>();

        /**
         * Create an instance of the OnItemTouchListener using the view configuration of the context.
         *
         * @param context The Context the view is running in, through which it can
         *                access the current theme, resources, etc.
         */
        public OnItemTouchListener(Context context) {
            ViewConfiguration viewConfig = ViewConfiguration.get(context);
            mMinimumFlingVelocity = viewConfig.getScaledMinimumFlingVelocity();
            mMaximumFlingVelocity = viewConfig.getScaledMaximumFlingVelocity();
            mTouchSlop = viewConfig.getScaledTouchSlop();
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
            assertCorrectRecyclerView(recyclerView);
            // Returning true makes the RecyclerView route the rest of the gesture to onTouchEvent
            // below, so the swipe start is reported only here, on the first move past the slop.
            boolean swipeStarted = onTouchEvent(event);
            if (swipeStarted) {
                dispatchSwipeStarted(mDownView);
            }
            return swipeStarted;
        }

        @Override
        public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
            assertCorrectRecyclerView(recyclerView);
            // The result is ignored because the gesture has already been taken over.
            onTouchEvent(event);
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }

        /**
         * Returns true when the event moved the item; that is what makes onInterceptTouchEvent
         * take the gesture.
         */
        private boolean onTouchEvent(MotionEvent event) {
            boolean consumed = false;

            final int action = event.getAction();
            if (mVelocityTracker == null) {
                mVelocityTracker = VelocityTracker.obtain();
            }
            // Every event, the down included, is fed in, so the velocity covers the whole gesture.
            mVelocityTracker.addMovement(event);

            // The lifting pointer is still part of a pointer-up event, so it is skipped and the
            // divisor reduced: pointers at x 100 and 300 with the one at 300 lifting give a focus
            // of 100, not 200.
            final boolean pointerUp =
                    (action & MotionEventCompat.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP;
            final int skipIndex = pointerUp ? event.getActionIndex() : -1;

            // Determine focal point
            float sumX = 0, sumY = 0;
            final int count = event.getPointerCount();
            for (int index = 0; index < count; index++) {
                if (skipIndex == index) {
                    continue;
                }
                sumX += event.getX(index);
                sumY += event.getY(index);
            }
            final int div = pointerUp ? count - 1 : count;
            final float focusX = sumX / div;
            final float focusY = sumY / div;

            switch (action & MotionEventCompat.ACTION_MASK) {
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A pointer change re-runs checkNewView, so the reference point moves to the
                    // new focal point and the offset continues from where the item is instead of
                    // jumping.
                    checkNewView(focusX, focusY);
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    checkNewView(focusX, focusY);

                    // Check the dot product of current velocities.
                    // If the pointer that left was opposing another velocity vector, clear.
                    mVelocityTracker.computeCurrentVelocity(1000, mMaximumFlingVelocity);
                    final int upIndex = event.getActionIndex();
                    final int id1 = event.getPointerId(upIndex);
                    final float x1 = mVelocityTracker.getXVelocity(id1);
                    final float y1 = mVelocityTracker.getYVelocity(id1);
                    // A remaining pointer that moves against the lifted one clears the tracker, so
                    // opposing fingers cannot add up to a fling; velocities (500, 0) and (-300, 0)
                    // give a dot product of -150000, which clears it.
                    for (int i = 0; i < count; i++) {
                        if (i == upIndex) {
                            continue;
                        }

                        final int id2 = event.getPointerId(i);
                        final float x = x1 * mVelocityTracker.getXVelocity(id2);
                        final float y = y1 * mVelocityTracker.getYVelocity(id2);

                        final float dot = x + y;
                        if (dot < 0) {
                            mVelocityTracker.clear();
                            break;
                        }
                    }
                    break;

                case MotionEvent.ACTION_DOWN:
                    checkNewView(focusX, focusY);
                    mAlwaysInTapRegion = true;
                    break;

                case MotionEvent.ACTION_MOVE:
                    // No dismissible item is under the finger, so the gesture is left to the list.
                    if (mDownView == null) {
                        return false;
                    }
                    // A list scroll takes priority; the swipe is released (settled back or out) once
                    // the RecyclerView is no longer idle.
                    if(mRecyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
                        mFlinger.onRelease();
                        reset();
                        return false;
                    }

                    // The offset is always measured from the down focal point, not summed per
                    // event; the last-event delta only decides whether a move is worth
                    // dispatching.
                    final float dxLastSincePreviousEvent = focusX - mLastFocusX;
                    final float dxToOriginSincePreviousEvent = focusX - mDownFocusX;
                    if (mAlwaysInTapRegion) {
                        // With a slop of 16 and a down at 100, a move to 110 does nothing, while a
                        // move to 120 sets the offset to 20 and starts the swipe; setPosition also
                        // stops any running animation.
                        final boolean exceededTouchSlop = Math.abs(dxToOriginSincePreviousEvent) > mTouchSlop;
                        if (exceededTouchSlop) {
                            consumed = true;
                            mFlinger.setPosition(dxToOriginSincePreviousEvent);
                            mLastFocusX = focusX;
                            mAlwaysInTapRegion = false;
                        }
                    } else if (Math.abs(dxLastSincePreviousEvent) >= 1) {
                        consumed = true;
                        mFlinger.setPosition(dxToOriginSincePreviousEvent);
                        mLastFocusX = focusX;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    if (mDownView == null) {
                        return false;
                    }
                    mVelocityTracker.computeCurrentVelocity(1000, mMaximumFlingVelocity);

                    // Only the pointer at index 0 decides between fling and release.
                    final int pointerId = event.getPointerId(0);
                    final float velocityX = mVelocityTracker.getXVelocity(pointerId);
                    // Above the minimum fling speed the Scroller flings from the current offset;
                    // otherwise the item settles by position alone.
                    if (Math.abs(velocityX) > mMinimumFlingVelocity) {
                        mFlinger.onFling(velocityX);
                    } else {
                        mFlinger.onRelease();
                    }

                    // mDownView and mFlinger are kept after the up, so a new touch on the same
                    // item while it animates is treated as a re-grab in checkNewView.
                    dispatchSwipeStopped(mDownView);
                    if (mVelocityTracker != null) {
                        mVelocityTracker.recycle();
                        mVelocityTracker = null;
                    }
                    break;

                // A cancel settles any swiped item and always clears the per-gesture state.
                case MotionEvent.ACTION_CANCEL:
                    if (mDownView != null) {
                        mFlinger.onRelease();
                        dispatchSwipeStopped(mDownView);
                    }
                    reset();
                    break;

            }
            return consumed;
        }

        /**
         * The same accepted item stops its animation and shifts the origin by the current offset:
         * at offset 120 with a down at 400, mDownFocusX becomes 280, so a move to 410 gives 130
         * with no jump. A different item gets a new Flinger, while the previous Flinger is not
         * stopped here and finishes its own animation.
         */
        private void checkNewView(float focusX, float focusY) {
            mLastFocusX = focusX;
            mDownFocusX = focusX;
            View newView = mRecyclerView.findChildViewUnder(focusX, focusY);
            // A view the listener rejects is treated as no view at all.
            boolean acceptView = mOnSwipeDismissListener != null && mOnSwipeDismissListener.isDismissible(newView);
            if (!acceptView) {
                newView = null;
            }

            if (newView == mDownView) {
                if (newView != null) {
                    mFlinger.stop();

                    // So we keep flicking sideways to the same item before we can release, reset down
                    // the "start" position to where the animated view currently is.
                    mDownFocusX -= mFlinger.mCurrentX;
                }
            } else {
                // With no accepted view, mFlinger keeps its old value but is not used, because
                // move and up return early on a null mDownView.
                if (newView != null) {
                    mFlinger = new Flinger(newView);
                }
                mDownView = newView;
            }
        }

        /**
         * After a reset, the next swipe needs an ACTION_DOWN on a dismissible item.
         */
        private void reset() {
            if (mVelocityTracker != null) {
                mVelocityTracker.recycle();
                mVelocityTracker = null;
            }
            mAlwaysInTapRegion = false;
            mDownView = null;
            mFlinger = null;
        }

        /**
         * Called by a Flinger once its view has left; it resets only if that Flinger is still
         * current, so the end of an earlier item's animation cannot cut off a swipe in progress on
         * another item.
         */
        void releaseFlinger(Flinger flinger) {
            mRunningFlingers.remove(flinger);
            if (mFlinger == flinger) {
                reset();
            }
        }

        private void dispatchSwipeStarted(View view) {
            // Asks the list's parents not to intercept the rest of the gesture.
            mRecyclerView.requestDisallowInterceptTouchEvent(true);
            for (OnSwipeStateChangeListener swipeStateChangeListener : mOnSwipeStateChangeListeners) {
                swipeStateChangeListener.onSwipeStarted(view);
            }
        }

        private void dispatchSwipeStopped(View view) {
            for (OnSwipeStateChangeListener swipeStateChangeListener : mOnSwipeStateChangeListeners) {
                swipeStateChangeListener.onSwipeStopped(view);
            }
        }

        private void assertCorrectRecyclerView(RecyclerView recyclerView) {
            // Identity is checked first, so a null list with nothing attached gets past it and
            // fails on the null check instead.
            if (recyclerView != mRecyclerView) {
                throw new IllegalStateException("One SwipeDismissHelper can only be used on a " +
                        "single RecyclerView instance at a time.");
            }
            if (mRecyclerView == null) {
                throw new NullPointerException("SwipeDismissHelper cannot operate on a null RecyclerView.");
            }
        }
    }

    /**
     * Owns the horizontal offset of one item view and animates it, re-posting itself on each
     * animation frame until the Scroller finishes.
     */
    private class Flinger implements Runnable {
        /**
         * Fractions of the view width: 0.6 after a slow release and 0.8 once a fling has run out.
         * MAX_SCROLL_DURATION is the time in milliseconds for moving a full width.
         */
        private static final float THRESHOLD = 0.6f;
        private static final float FLING_THRESHOLD = 0.8f;
        private static final int MAX_SCROLL_DURATION = 1000;

        private final Scroller mScroller;
        private final View mView;
        /**
         * Read once, when the Flinger is created.
         */
        private final int mViewWidth;
        private int mCurrentX;
        private int mLastX;
        private boolean mEatRunOnAnimationRequest = false;
        private boolean mReSchedulePostAnimationCallback = false;

        public Flinger(View view) {
            mView = view;
            mViewWidth = view.getWidth();
            mScroller = new Scroller(view.getContext());
            // Doubling the friction makes flings slow down and stop sooner than a normal scroll.
            mScroller.setFriction(ViewConfiguration.getScrollFriction() * 2);
        }

        void setPosition(float dx) {
            mScroller.forceFinished(true);
            updateAndDispatchPosition((int) dx);
        }

        /**
         * Going from offset 20 to 35 passes 35 and a delta of 15 to the animator, and
         * TranslatingSwipeItemAnimator moves the view by 15 pixels.
         */
        void updateAndDispatchPosition(int dx) {
            mLastX = mCurrentX;
            mCurrentX = dx;
            mSwipeItemAnimator.onSwipe(mView, dx, mCurrentX - mLastX);
        }

        void onFling(float velocityX) {
            // The bounds are unlimited so the Scroller never clamps; run stops it once the full
            // width is reached.
            mScroller.fling(mCurrentX, 0, (int) velocityX, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
            postOnAnimation();
        }

        void onRelease() {
            finishScroll(false);
        }

        /**
         * With a width of 400, an offset of 300 gives a ratio of 0.75, above 0.6, so the item
         * scrolls 100 more pixels out over 250 ms. An offset of 100 gives 0.25 and returns to 0
         * over 250 ms. After a fling, the 0.8 threshold sends an offset of 300 back.
         */
        void finishScroll(boolean fling) {
            final double threshold = fling ? FLING_THRESHOLD : THRESHOLD;
            // Capped at 1, so an offset beyond the width gives a zero duration.
            final double currentRatio = Math.min(1f, Math.abs(mCurrentX) / (float) mViewWidth);
            final boolean canBeDismissed = currentRatio > threshold;

            if (canBeDismissed) {
                final int direction = mCurrentX > 0 ? 1 : -1;
                final int measuredAbsoluteTargetValue = direction * mViewWidth;
                final int absoluteDeltaX = measuredAbsoluteTargetValue - mCurrentX;

                final double absoluteToBeDone = 1.0 - currentRatio;
                final int scrollDuration = (int) (absoluteToBeDone * MAX_SCROLL_DURATION);

                mScroller.startScroll(mCurrentX, 0, absoluteDeltaX, 0, scrollDuration);
            } else {
                final int absoluteDeltaX = -mCurrentX;
                final int scrollDuration = (int) (currentRatio * MAX_SCROLL_DURATION);

                mScroller.startScroll(mCurrentX, 0, absoluteDeltaX, 0, scrollDuration);
            }

            postOnAnimation();
        }

        void stop() {
            mScroller.forceFinished(true);
        }

        @Override
        public void run() {
            disableRunOnAnimationRequests();

            final Scroller scroller = mScroller;
            // A Scroller that has already finished does nothing and posts no further frame.
            if (scroller.computeScrollOffset()) {

                final int x = scroller.getCurrX();
                updateAndDispatchPosition(x);

                // Reaching the full width in either direction counts as a dismissal, even in
                // mid-animation.
                final boolean requestedViewHasLeftScreen = Math.abs(mCurrentX) >= mViewWidth;
                if (requestedViewHasLeftScreen) {
                    scroller.forceFinished(true);
                }

                if (scroller.isFinished()) {
                    if (requestedViewHasLeftScreen) {
                        mItemTouchListener.releaseFlinger(this);

                        if (mOnSwipeDismissListener != null) {
                            mOnSwipeDismissListener.onDismissed(mView);
                        }
                    } else if (mCurrentX != 0) {
                        finishScroll(true);
                    }
                } else {
                    postOnAnimation();
                }
            }

            enableRunOnAnimationRequests();
        }

        /**
         * While run executes, calls to postOnAnimation are only recorded, and one callback is
         * posted at the end, so a frame never queues this Runnable twice.
         */
        private void disableRunOnAnimationRequests() {
            mReSchedulePostAnimationCallback = false;
            mEatRunOnAnimationRequest = true;
        }

        private void enableRunOnAnimationRequests() {
            mEatRunOnAnimationRequest = false;
            if (mReSchedulePostAnimationCallback) {
                postOnAnimation();
            }
        }

        void postOnAnimation() {
            if (mEatRunOnAnimationRequest) {
                mReSchedulePostAnimationCallback = true;
            } else {
                // Posted on the RecyclerView, so the step runs on its next animation frame.
                ViewCompat.postOnAnimation(mRecyclerView, this);
            }
        }
    }

    public interface SwipeItemAnimator {

        /**
         * currentPosition is the total offset from rest; positionSinceLastUpdate is the change
         * since the previous call and may be negative.
         */
        void onSwipe(View view, int currentPosition, int positionSinceLastUpdate);
    }

    public static class TranslatingSwipeItemAnimator implements SwipeItemAnimator {

        /**
         * Holds no state, so one shared instance serves every helper.
         */
        public static final TranslatingSwipeItemAnimator INSTANCE = new TranslatingSwipeItemAnimator();

        @Override
        public void onSwipe(View view, int currentPosition, int positionSinceLastUpdate) {
            // Moving by each delta keeps the view's shift equal to currentPosition, as long as
            // every update goes through here.
            view.offsetLeftAndRight(positionSinceLastUpdate);
        }
    }

    /**
     * Dismiss listener that treats every item as dismissible.
     */
    public abstract static class SimpleOnSwipeDismissListener implements OnSwipeDismissListener {

        @Override
        public final boolean isDismissible(View v) {
            return true;
        }
    }

    public interface OnSwipeDismissListener {

        /**
         * Asked for the view under the focal point on every down and pointer change; false leaves
         * the touch to the list.
         */
        boolean isDismissible(View v);

        /**
         * Called once the view has moved its full width; the view is not moved back here.
         */
        void onDismissed(View v);
    }

    public interface OnSwipeStateChangeListener {

        /**
         * Swipe start comes on the first move past the slop, and swipe stop on up or cancel; a
         * stop can arrive without a start, as after a tap on a dismissible item.
         */
        void onSwipeStarted(View v);

        void onSwipeStopped(View v);
    }
}
