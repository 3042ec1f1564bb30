// Stand-in for the INFOnline library's IOLSession: keeps the session state; events go nowhere.
package de.infonline.lib;

import android.content.Context;

public final class IOLSession {

    private static String offerIdentifier;
    private static boolean debug;
    private static boolean sessionRunning;

    private IOLSession() {
    }

    public static synchronized void initIOLSession(Context context, String offerIdentifier, boolean debug) {
        IOLSession.offerIdentifier = offerIdentifier;
        IOLSession.debug = debug;
        sessionRunning = true;
    }

    public static synchronized void startSession() {
        sessionRunning = true;
    }

    public static synchronized void terminateSession() {
        sessionRunning = false;
    }

    public static void onActivityStart() {
    }

    public static void onActivityStop() {
    }

    public static void logEvent(IOLEventType type, String code, String comment) {
    }
}
