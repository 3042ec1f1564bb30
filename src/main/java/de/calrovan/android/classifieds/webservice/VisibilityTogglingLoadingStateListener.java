package de.calrovan.android.classifieds.webservice;

import android.view.View;

/**
 * A {@link OnLoadingStateChangeListener} that toggles the visibility of a view while the
 * connection is busy. This is basically a convenience way of setting a view invisible/gone while a
 * connection is active.
 */
public class VisibilityTogglingLoadingStateListener implements OnLoadingStateChangeListener {
    private final View mTarget;

    private final int mVisibilityLoading;
    private final int mVisibilityIdle;

    /**
     * The idle visibility is the view's visibility when the listener is created, so any later
     * change made elsewhere is overwritten when loading ends.
     */
    public static VisibilityTogglingLoadingStateListener goneWhileLoading(View target) {
        return new VisibilityTogglingLoadingStateListener(target, View.GONE, target.getVisibility());
    }

    public static VisibilityTogglingLoadingStateListener invisibleWhileLoading(View target) {
        return new VisibilityTogglingLoadingStateListener(target, View.INVISIBLE, target.getVisibility());
    }

    public static VisibilityTogglingLoadingStateListener visibleWhileLoading(View target) {
        return new VisibilityTogglingLoadingStateListener(target, View.VISIBLE, target.getVisibility());
    }

    /**
     * Both values are View visibility constants (VISIBLE, INVISIBLE or GONE) passed straight to
     * setVisibility.
     */
    public VisibilityTogglingLoadingStateListener(View target, int visibilityLoading, int visibilityIdle) {
        mTarget = target;
        mVisibilityLoading = visibilityLoading;
        mVisibilityIdle = visibilityIdle;
    }

    @Override
    public void onLoadingStateChanged(LoadingState loadingState) {
        // Every state that is not loading restores the idle visibility.
        if (loadingState.isLoading()) {
            mTarget.setVisibility(mVisibilityLoading);
        } else {
            mTarget.setVisibility(mVisibilityIdle);
        }
    }
}
