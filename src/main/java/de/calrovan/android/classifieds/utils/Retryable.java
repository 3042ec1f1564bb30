/*
 * Callback that repeats a failed operation when retry is called.
 */
package de.calrovan.android.classifieds.utils;

public interface Retryable {

    public void retry();
}
