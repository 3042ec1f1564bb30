package de.calrovan.android.classifieds.utils;

import de.calrovan.android.classifieds.tracking.TrackerManager;
import de.calrovan.android.classifieds.webservice.ReportExceptionRequest;

/**
 * Reports uncaught exceptions to the service backend and to the tracker (see {@link de.calrovan.android.classifieds.tracking})
 * before passing them on to the default handler.
 */
public class MarktUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final TrackerManager trackerManager;
    private final Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * defaultHandler may be null; then the exception ends here once both reports are made.
     */
    public MarktUncaughtExceptionHandler(TrackerManager trackerManager, Thread.UncaughtExceptionHandler defaultHandler) {
        this.trackerManager = trackerManager;
        this.defaultHandler = defaultHandler;
    }

    /**
     * The backend and tracker reports come first, so they are issued before the normal handler
     * chain can end the process.
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // report exception to our service backend first
        new ReportExceptionRequest(e).submit();

        // report exception via tracker
        trackerManager.getTracker(null).trackUncaughtException(t, e);

        // pass exception to normal handler chain
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        }
    }
}
