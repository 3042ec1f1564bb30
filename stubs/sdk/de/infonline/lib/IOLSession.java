// Stand-in for the INFOnline library's IOLSession: keeps the session state and the events logged
// ("TYPE code", kept for inspection); they go nowhere.
package de.infonline.lib;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class IOLSession {

    private static String offerIdentifier;
    private static boolean debug;
    private static boolean sessionRunning;
    private static final List<String> logged = new ArrayList<String>();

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

    public static synchronized void logEvent(IOLEventType type, String code, String comment) {
        logged.add(type + " " + code);
    }
}
