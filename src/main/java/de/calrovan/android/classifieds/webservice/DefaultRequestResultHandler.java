/*
 * Turns the outcome of a webservice request into user-facing dialogs. handleException logs the
 * exception and reports it to crash tracking. It then picks a message from the exception type and
 * HTTP status and shows a retry dialog. Retry calls the supplied Retryable, and cancelling goes
 * through onRetryCancel. The final handleError sends faults that carry the authentication error
 * code to handleAuthenticationErrorInternal and all others to handleErrorInternal. Their boolean
 * result decides whether the fault dialog appears, and closing that dialog calls
 * onErrorDialogDismissed. Subclasses supply the result handling required by RequestResultHandler.
 */
package de.calrovan.android.classifieds.webservice;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.WindowManager;

import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.WebserviceFault;
import de.calrovan.android.classifieds.utils.Retryable;

public abstract class DefaultRequestResultHandler<T> implements RequestResultHandler<T> {

    private static final String TAG = "DefaultRequestResultHandler";

    /**
     * Used both to build the dialogs and, when it is an Activity, as the screen that onRetryCancel
     * may finish or that is moved to the background.
     */
    private final Context context;
    private final DefaultHandlingOptions options;

    public DefaultRequestResultHandler(Context context, DefaultHandlingOptions options) {
        this.context = context;
        this.options = options;
    }

    /**
     * Uses default options, so cancelling the retry dialog finishes an Activity context.
     */
    public DefaultRequestResultHandler(Context context) {
        this.context = context;
        this.options = new DefaultHandlingOptions();
    }

    @Override
    public void handleException(final Exception exception, final Retryable retryable) {
        Log.e(TAG, "Caught exception during request: " + exception.getMessage(), exception);

        //track for crash reporting
        PulseFactory.getTrackerManager().getTracker(context)
                .trackNonFatalException(exception);

        // Exactly one branch below assigns this. For example, a 500 ServerError gets unknownError,
        // and an exception that is neither a connection error nor a server error gets the default
        // message.
        int messageResId;

        if(exception instanceof NoConnectionError) {
            messageResId = R.string.retryDialog_message_noConnection;
        } else if(exception instanceof ServerError) {
            ServerError serverError = (ServerError)exception;
            int httpStatusCode = serverError.networkResponse.statusCode;
            String locationHeaderValue = serverError.networkResponse.headers.get("Location");
            // Maintenance is recognised two ways: a 503 status, or a 302 whose Location header
            // contains the maintenance host string from resources. A 302 without a Location header
            // falls through to unknownError.
            if(httpStatusCode == 503) {
                messageResId = R.string.retryDialog_message_maintenance;
            } else if(httpStatusCode == 302
                    && locationHeaderValue != null
                    && locationHeaderValue.contains(Application.getContext().getString(R.string.REST_MAINTENANCE_HOST))) {
                messageResId = R.string.retryDialog_message_maintenance;
            } else {
                messageResId = R.string.retryDialog_message_unknownError;
            }
        } else {
            messageResId = R.string.retryDialog_message_default;
        }

        // Showing the dialog can throw, for example when the context's window is gone. Every
        // exception is swallowed here, so a failed dialog never crashes the caller, and neither
        // retry nor onRetryCancel runs in that case.
        try {
            new AlertDialog.Builder(context)
                .setCancelable(true)
                .setMessage(messageResId)
                .setPositiveButton(R.string.retryDialog_buttonRetry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        // A null Retryable makes the Retry button just close the dialog, without a
                        // retry and without onRetryCancel.
                        if(retryable != null) {
                            retryable.retry();
                        }
                    }
                })
                .setNegativeButton(R.string.retryDialog_buttonCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        // Cancelling rather than dismissing triggers the cancel listener below.
                        // The Cancel button and a back-key cancel both end in onRetryCancel.
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        onRetryCancel(exception);
                    }
                })
                .create()
                .show();
        } catch (Exception exc) {
            //ignore BadTokenException and other potential exceptions
        }
    }

    /**
     * Default reaction to a declined retry: it finishes the Activity only when the context is an
     * Activity and the options allow it. Subclasses can override it to do something else.
     */
    protected void onRetryCancel(Exception exception) {
        if(context instanceof Activity && options.onRetryCancelFinishActivity) {
            final Activity activity = (Activity) context;
            activity.finish();
        }
    }

    @Override
    public final void handleError(final WebserviceFault fault) {
        Log.e(TAG, "Webservice returned error: " + fault.getMessage() + " Codes: " + fault.getErrorCodes());

        boolean shouldShowErrorDialog;

        // The authentication code is read from string resources and matched against the fault's
        // code list, so a fault carrying that code among others still takes the authentication
        // path.
        String authenticationFailedErrorCode = Application.getContext().getString(R.string.ERROR_CODE_INVALID_USER_AUTH);
        if(fault.getErrorCodes().contains(authenticationFailedErrorCode)) {
            shouldShowErrorDialog = handleAuthenticationErrorInternal(fault);
        } else {
            shouldShowErrorDialog = handleErrorInternal(fault);
        }

        // The dialog only appears when the chosen internal handler returned true, so overriding
        // either handler to return false suppresses it.
        if(shouldShowErrorDialog) {
            showErrorDialog(fault);
        }
    }

    /**
     * Subclasses can override to handle errors and prevent the built in error dialog from showing
     *
     * @param fault the error returned by the webservice
     * @return if true, the build in error dialog is shown otherwise not
     */
    protected boolean handleErrorInternal(WebserviceFault fault) {
        return true;
    }

    /**
     * Default authentication handling logs the current user out through invalidateLogin and still
     * asks for the fault dialog.
     */
    protected boolean handleAuthenticationErrorInternal(WebserviceFault fault) {
        PulseFactory.getUserManager().getUser().invalidateLogin();
        return true;
    }

    /**
     * The message is the fault's formatted user messages. Only BadTokenException is caught here,
     * unlike the retry dialog, which swallows every exception.
     */
    private void showErrorDialog(final WebserviceFault fault) {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(true);
            builder.setTitle(R.string.faultDialog_title);
            builder.setMessage(fault.getFormattedUserMessages());
            builder.setPositiveButton(R.string.faultDialog_button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // When the fault carries the unsupported-version code, pressing OK moves an
                    // Activity's task to the background, opens the market page and kills the app.
                    // All other faults go straight to onErrorDialogDismissed.
                    if (fault.getErrorCodes().contains(Application.getContext().getString(R.string.VERSION_UNSUPPORTED_ERROR_CODE))) {
                        // Move the app to background
                        if (context instanceof Activity)
                            ((Activity) context).moveTaskToBack(true);
                        // Open market page
                        Application.startMarketPage();
                        // Kill app
                        Application.kill();
                    }
                    onErrorDialogDismissed(fault);
                }
            });
            // Cancelling the dialog is reported the same way as pressing OK, so subclasses see one
            // dismissal callback either way.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onErrorDialogDismissed(fault);
                }
            });
            Dialog faultDialog = builder.create();
            faultDialog.show();
        } catch (WindowManager.BadTokenException ex) {
            // Ignore bad token exceptions
        }
    }

    /**
     * Called when the error dialog is dismissed. This is not called if the error dialog is not shown.
     *
     * @param fault the error that was handled
     */
    protected void onErrorDialogDismissed(WebserviceFault fault) {
        //Subclasses can override
    }

    /**
     * Options object with a fluent setter, passed to the two-argument constructor.
     */
    public static class DefaultHandlingOptions {

        /**
         * Defaults to true, so only an explicit false keeps the Activity open after the user
         * declines a retry.
         */
        private boolean onRetryCancelFinishActivity = true;

        public DefaultHandlingOptions() {

        }

        public DefaultHandlingOptions setOnRetryCancelFinishActivity(boolean finishActivity) {
            this.onRetryCancelFinishActivity = finishActivity;
            return this;
        }
    }
}
