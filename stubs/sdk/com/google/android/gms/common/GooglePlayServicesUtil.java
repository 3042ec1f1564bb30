// Stand-in for Play services' GooglePlayServicesUtil: the services are always present.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS, whatever the device. The SDK's call checks whether Play services are
        // installed, enabled and current.
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING || errorCode == ConnectionResult.SERVICE_DISABLED
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
    }

    public static String getErrorString(int errorCode) {
        switch (errorCode) {
        case ConnectionResult.SUCCESS:
            return "SUCCESS";
        case ConnectionResult.SERVICE_MISSING:
            return "SERVICE_MISSING";
        case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            return "SERVICE_VERSION_UPDATE_REQUIRED";
        case ConnectionResult.SERVICE_DISABLED:
            return "SERVICE_DISABLED";
        default:
            return "UNKNOWN_ERROR_CODE";
        }
    }

    /** Null for SUCCESS, as with the real one; otherwise a plain message dialog. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode,
            DialogInterface.OnCancelListener cancelListener) {
        if (errorCode == ConnectionResult.SUCCESS) {
            return null;
        }
        // The requestCode is ignored. This dialog has no button that starts an install or settings
        // screen for a result, unlike the SDK's.
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available (" + getErrorString(errorCode) + ").")
                .setOnCancelListener(cancelListener)
                .create();
    }
}
