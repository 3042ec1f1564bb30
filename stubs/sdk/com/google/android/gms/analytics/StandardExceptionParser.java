// Stand-in for Google Analytics' StandardExceptionParser: short exception descriptions like the real one.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Implements no ExceptionParser interface, unlike the SDK class, so it cannot be passed where that
 * type is expected.
 */
public class StandardExceptionParser {

    private final List<String> includedPackages = new ArrayList<String>();

    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
        if (context != null) {
            includedPackages.add(context.getApplicationContext().getPackageName());
        }
        if (additionalPackages != null) {
            includedPackages.addAll(additionalPackages);
        }
    }

    /** E.g. "NullPointerException (@Foo:bar:42) {main}", for the innermost cause. */
    public String getDescription(String threadName, Throwable t) {
        while (t.getCause() != null) {
            t = t.getCause();
        }
        StringBuilder description = new StringBuilder(t.getClass().getSimpleName());
        StackTraceElement element = getBestStackTraceElement(t);
        if (element != null) {
            String className = element.getClassName();
            description.append(" (@").append(className.substring(className.lastIndexOf('.') + 1)).append(':')
                    .append(element.getMethodName()).append(':').append(element.getLineNumber()).append(')');
        }
        if (threadName != null) {
            description.append(" {").append(threadName).append('}');
        }
        return description.toString();
    }

    /** The first element from one of the included packages, else the top of the stack. */
    protected StackTraceElement getBestStackTraceElement(Throwable t) {
        StackTraceElement[] elements = t.getStackTrace();
        if (elements == null || elements.length == 0) {
            return null;
        }
        for (StackTraceElement element : elements) {
            for (String includedPackage : includedPackages) {
                if (element.getClassName().startsWith(includedPackage)) {
                    return element;
                }
            }
        }
        return elements[0];
    }
}
