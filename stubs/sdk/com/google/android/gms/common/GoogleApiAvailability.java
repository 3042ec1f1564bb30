// Stand-in for Play services' GoogleApiAvailability: the services are always present.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    }

    public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode) {
        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode, activity, requestCode, null);
        if (dialog == null) {
            return false;
        }
        dialog.show();
        return true;
    }

    /** The services are present, so there is nothing to install and no notification. */
    public void showErrorNotification(Context context, int errorCode) {
    }
}
