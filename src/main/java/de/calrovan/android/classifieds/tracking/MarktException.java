/*
 * Wraps a Throwable for tracking together with a fatal flag and a one-line description. The
 * description is produced once at construction by the exception parser from PulseFactory, from the
 * given thread and throwable.
 */
package de.calrovan.android.classifieds.tracking;

import de.calrovan.android.classifieds.factory.PulseFactory;

/**
 * Representation of an Exception for tracking.
 */
public class MarktException {

    private final Throwable throwable;
    private final boolean fatal;
    private final String description;

    public MarktException(Thread thread, Throwable throwable, boolean fatal) {
            this.throwable = throwable;
            this.fatal = fatal;
            // Computed eagerly, so the parser runs even if no tracker ever reads the description.
            this.description = PulseFactory.getExceptionParser().getDescription(thread, throwable);
    }

    public boolean isFatal() {
        return fatal;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public String getOneLineDescription() {
        return description;
    }
}
