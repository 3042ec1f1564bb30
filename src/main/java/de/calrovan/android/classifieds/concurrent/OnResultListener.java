package de.calrovan.android.classifieds.concurrent;

/**
 *
 * Simple listener interface for handling the result of an operation run asynchronously.
 *
 */
public interface OnResultListener<T> {

    /**
     * Handle result.
     * @param result Result.
     */
    void onResult(T result);

}
