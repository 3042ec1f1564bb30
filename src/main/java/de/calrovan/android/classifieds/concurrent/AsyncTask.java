package de.calrovan.android.classifieds.concurrent;

/**
 * Interface that defines an asynchronous operation that can be run by the {@link AsyncExecutor}. In constrast to
 * {@link Runnable}, it allows for return values and can therefore be used to model call-in/call-back functionality.
 *
 *
 * @param <R> The return type.
 */
public interface AsyncTask<R> {

    /**
     * Execute this task's operation returning a result.
     * @return The result of this task.
     */
    R run();

    /**
     * Handle-back method for handling the result. Will run on the calling threads as it has been declared to the
     * {@link AsyncExecutor}.
     *
     * @param result The result returned by {@link #run()}.
     */
    void onResult(R result);

}
