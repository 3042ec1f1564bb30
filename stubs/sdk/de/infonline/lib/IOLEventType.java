// Stand-in for the INFOnline library's IOLEventType (the event types the app logs).
package de.infonline.lib;

public enum IOLEventType {
    ViewAppeared,
    ViewRefreshed,
    LoginSucceeded,
    LoginLogout
}
