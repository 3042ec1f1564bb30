// Stand-in for the Facebook SDK's AppEventsLogger: there is no events service, so nothing is reported.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static void activateApp(Context context) {
    }

    public static void deactivateApp(Context context) {
    }

    public static void onContextStop() {
    }
}
