/*
 * Keeps a SwipeRefreshLayout's progress circle in step with the loading state and with a vertical
 * offset chosen by the caller. It stops the refresh animation when loading ends and never starts
 * it. The circle diameter and its travel distance are read once, in the constructor.
 */
package de.calrovan.android.classifieds.ui.swiperefresh;

import android.support.v4.widget.SwipeRefreshLayout;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.webservice.OnLoadingStateChangeListener;

/**
 * Handles the {@link SwipeRefreshLayout}.
 */
public class SwipeToRefreshIndicator implements OnLoadingStateChangeListener {

    private static final String TAG = SwipeToRefreshIndicator.class.getSimpleName();

    private final int mCircleHeight;
    private final int mCircleTarget;

    private final SwipeRefreshLayout mSwipeRefreshLayout;

    private static final int DEFAULT_CIRCLE_TARGET = 64;

    public SwipeToRefreshIndicator(SwipeRefreshLayout swipeRefreshLayout) {
        mSwipeRefreshLayout = swipeRefreshLayout;
        mCircleHeight = mSwipeRefreshLayout.getProgressCircleDiameter();
        // Travel distance is 64 dp, converted by Application.pxFromDps, minus the circle diameter;
        // e.g. 128 px minus an 80 px circle gives 48.
        mCircleTarget = Application.pxFromDps(DEFAULT_CIRCLE_TARGET) - mCircleHeight;
    }

    @Override
    public void onLoadingStateChanged(OnLoadingStateChangeListener.LoadingState loadingState) {
        // Only the change to not-loading is acted on; a loading state leaves the indicator
        // unchanged.
        if (!loadingState.isLoading()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    public void setRefreshIndicatorYOffset(int yOffset) {
        // The start is clamped at 0 so it never goes negative; with diameter 80 and target 48,
        // yOffset 200 gives 120..248, and yOffset 50 gives 0..98.
        int start = Math.max(0, yOffset - mCircleHeight);
        int end = yOffset + mCircleTarget;
        mSwipeRefreshLayout.setProgressViewOffset(false, start, end);
    }

}
