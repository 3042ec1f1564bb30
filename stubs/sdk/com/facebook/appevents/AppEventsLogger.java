// Stand-in for the Facebook SDK's AppEventsLogger: there is no events service, so nothing is reported;
// the calls are kept for inspection ("activateApp <screen>").
package com.facebook.appevents;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {

    private static final List<String> calls = new ArrayList<String>();

    private AppEventsLogger() {
    }

    public static synchronized void activateApp(Context context) {
        calls.add("activateApp " + context.getClass().getSimpleName());
    }

    public static synchronized void deactivateApp(Context context) {
        calls.add("deactivateApp " + context.getClass().getSimpleName());
    }

    public static void onContextStop() {
    }
}
