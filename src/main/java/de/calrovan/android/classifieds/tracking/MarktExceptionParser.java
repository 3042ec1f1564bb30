/*
 * Builds analytics exception text on top of the Google Analytics StandardExceptionParser.
 * Descriptions use the thread name with every digit run masked. The error id combines the
 * exception's simple class name with, when the parent class picks a stack frame, that frame's file
 * and line.
 */
package de.calrovan.android.classifieds.tracking;

import android.content.Context;

import com.google.android.gms.analytics.StandardExceptionParser;

import java.util.Collection;
import java.util.regex.Pattern;

public class MarktExceptionParser extends StandardExceptionParser {
    private static final Pattern PATTERN_NUMBERS = Pattern
            .compile("\\d+");

    public MarktExceptionParser(final Context context,
                                final Collection<String> additionalPackages) {
        super(context, additionalPackages);
    }

    public String getDescription(final Thread thread, final Throwable throwable) {
        return getDescription(getThreadName(thread), throwable);
    }

    public String getThreadName(final Thread thread) {
        final String threadName;
        if (thread == null) {
            threadName = null;
        } else {
            // Masking digits groups names that differ only by a counter, e.g. "pool-3-thread-12"
            // becomes "pool-XXX-thread-XXX".
            threadName = PATTERN_NUMBERS.matcher(thread.getName()).replaceAll(
                    "XXX");
        }
        return threadName;
    }

    public String getErrorId(final Throwable throwable) {
        final String errorId;
        final StackTraceElement element = getBestStackTraceElement(throwable);
        if (element == null) {
            errorId = throwable.getClass().getSimpleName();
        } else {
            final StringBuilder builder = new StringBuilder();
            // Yields e.g. "IllegalStateException at Foo.java:42"; a frame without a file name
            // appends "null" in its place.
            builder.append(throwable.getClass().getSimpleName()).append(" at ")
                    .append(element.getFileName()).append(":")
                    .append(element.getLineNumber());
            errorId = builder.toString();
        }
        return errorId;
    }

}
