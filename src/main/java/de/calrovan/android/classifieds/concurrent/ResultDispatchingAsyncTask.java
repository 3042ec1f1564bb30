package de.calrovan.android.classifieds.concurrent;

import de.calrovan.android.classifieds.utils.Assert;

/**
 * Simple class that provides the onResult() implementation for AsyncTask instances that - instead of handling the
 * results by themselves - will dispatch results to a listener.<br/>
 * <br/>
 * Instances of this class will run a task on an ExecutorService and notify its associated listener as soon as the
 * result is available on the main UI thread.
 *
 */

public abstract class ResultDispatchingAsyncTask<T> implements AsyncTask<T> {

    private final OnResultListener<T> onResultListener;

    public ResultDispatchingAsyncTask(final OnResultListener<T> onResultListener) {
        // A null listener is rejected at construction, so onResult never has to check for it.
        Assert.assertNotNull(onResultListener);
        this.onResultListener = onResultListener;
    }

    @Override
    public void onResult(final T result) {
        // Called on the thread that submitted the task to AsyncExecutor, not on the executor's
        // thread.
        this.onResultListener.onResult(result);
    }

    /**
     * Execute this task's operation returning a result.
     *
     * @return The result of this task.
     */
    @Override
    public abstract T run();

}
