/*
 * Shows an indeterminate progress dialog while a loading state listener reports LOADING, and
 * dismisses it on any other state. A set number of SUCCESS events can be skipped: each skipped one
 * only counts down and leaves the dialog up. The fluent setters affect only dialogs created after
 * them, because options are applied when a dialog is made. Errors from showing or dismissing are
 * swallowed.
 */
package de.calrovan.android.classifieds.ui.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.StringRes;
import android.view.KeyEvent;

import de.calrovan.android.classifieds.webservice.OnLoadingStateChangeListener;

public final class LoadingDialog implements OnLoadingStateChangeListener {

    /**
     * READY until the first state change arrives; skipped SUCCESS events don't change it.
     */
    private LoadingState loadingState = LoadingState.READY;
    private final Context context;
    private final CharSequence label;
    private ProgressDialog progressDialog;
    private boolean cancelable;
    private DialogInterface.OnDismissListener dismissListener;
    /**
     * Number of SUCCESS events still to skip; zero or less means none.
     */
    private int ignoreSuccessStateCount;
    private boolean interceptSearchKey;

    public LoadingDialog(final Context context, @StringRes final int labelResourceId) {
        this.context = context;
        this.label = context.getText(labelResourceId);
    }

    public LoadingDialog(final Context context, final CharSequence label) {
        this.context = context;
        this.label = label;
    }

    public final LoadingState getLoadingState() {
        return loadingState;
    }

    public LoadingDialog setIgnoreSuccessStateCount(final int ignoreSuccessStateCount) {
        this.ignoreSuccessStateCount = ignoreSuccessStateCount;
        return this;
    }

    public final LoadingDialog setCancelable(final boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public final LoadingDialog setOnDismissListener(final DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
        return this;
    }

    public final LoadingDialog setInterceptSearchKey(final boolean interceptSearchKey) {
        this.interceptSearchKey = interceptSearchKey;
        return this;
    }

    @Override
    public void onLoadingStateChanged(final LoadingState loadingState) {
        // LOADING always records the state and calls showDialog, which does nothing while a dialog
        // is still showing.
        if (loadingState == LoadingState.LOADING) {
            this.loadingState = loadingState;
            showDialog();
        } else if (loadingState == LoadingState.SUCCESS) {
            // E.g. with a count of 2: two SUCCESS events leave the state LOADING and the dialog
            // up, and the count is then 0; a third SUCCESS dismisses the dialog. Any other
            // non-LOADING state dismisses at once, whatever the count.
            if (ignoreSuccessStateCount <= 0) {
                // The state is stored before dismissDialog is called, because that method throws
                // if it still reads LOADING.
                this.loadingState = loadingState;
                dismissDialog();
            } else {
                ignoreSuccessStateCount--;
            }
        } else {
            // neither SUCCESS nor LOADING
            this.loadingState = loadingState;
            dismissDialog();
        }
    }

    /**
     * Shows the progress dialog when the loading state is {@link LoadingState#LOADING LOADING}, unless a previously
     * created progress dialog is still showing.
     */
    private final void showDialog() {
        try {
            // only create a new dialog if there is none showing
            if (progressDialog == null || !progressDialog.isShowing()) {
                // Indeterminate, with no title, and cancelable only as set; touches outside the
                // dialog don't cancel it.
                progressDialog = ProgressDialog.show(context, null, label, true, cancelable);
                progressDialog.setCanceledOnTouchOutside(false);

                if (dismissListener != null) {
                    progressDialog.setOnDismissListener(dismissListener);
                }

                if (interceptSearchKey) {
                    progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                            // consume the first KEYCODE_SEARCH event
                            return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
                        }
                    });
                }
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Dismisses the dialog unless its loading state is {@link LoadingState#LOADING LOADING}. If the loading state
     * is set to {@link LoadingState#LOADING LOADING}, an {@link IllegalStateException} is thrown.
     */
    private final void dismissDialog() {
        // Guards the call order in onLoadingStateChanged: the new state must be stored first.
        if (loadingState == LoadingState.LOADING) {
            throw new IllegalStateException("Don't dismiss the dialog without resetting the loading state.");
        }

        if (progressDialog != null) {
            try {
                // A failed dismiss is swallowed and the reference is kept; showDialog creates a
                // new dialog once this one is no longer showing.
                progressDialog.dismiss();
            } catch (Exception e) {
                // ignore
            }
        }
    }

}
