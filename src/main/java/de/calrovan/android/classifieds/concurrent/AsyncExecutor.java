package de.calrovan.android.classifieds.concurrent;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Simple executor that uses an arbitrary {@link ExecutorService} to run a closure on the executor service, dispatching
 * the result of this closure back to the {@link Thread#currentThread() calling thread}. {@link AsyncTask} is
 * a simple interface that proves a operation method as well as a result dispatching method.
 *
 */
public class AsyncExecutor {

    private static final int MESSAGE_TYPE_RESULT = 1;

    private final ExecutorService executorService;
    /**
     * Keyed by the task itself. Submitting the same task again replaces its stored handle.
     */
    private final Map<AsyncTask<?>, Future<?>> runningTasks = new HashMap<AsyncTask<?>, Future<?>>();
    /**
     * Always true, so cancelling also interrupts a task that is already running.
     */
    private final boolean cancelInterruptsIfRunning = true;

    /**
     * Constructor.
     *
     * @param executorService Arbitrary ExecutorService instance that will execute submitted AsyncTask instances.
     */
    public AsyncExecutor(final ExecutorService executorService) {
        this.executorService = executorService;
    }

    /**
     * Executes an {@link AsyncTask}.
     * @param task The {@link AsyncTask} to execute.
     * @param <R> Type of result.
     */
    public <R> void execute(final AsyncTask<R> task) {
        // AsyncCallback is a Handler created on the calling thread, so results go back to that
        // thread's Looper. execute must therefore be called on a thread that has a Looper.
        final AsyncCallback<R> asyncCallback = new AsyncCallback<R>(task);
        // Create the Runnable delegating execution of the operation and dispatching of result to the result handler.
        Future<?> taskHandle = executorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Execute the operation on the executor service's thread, returning its result, ...
                    R result = task.run();
                    // send it to the result handler on the main thread, ...
                    asyncCallback.obtainMessage(MESSAGE_TYPE_RESULT, result).sendToTarget();
                } catch (final RuntimeException ex) {
                    // The Future would keep the exception from everyone, so it is thrown again on
                    // the calling thread.
                    asyncCallback.post(new Runnable() {
                        @Override
                        public void run() {
                            throw ex;
                        }
                    });
                } finally {
                    // and remove the task handle from the map.
                    synchronized(runningTasks) {
                        runningTasks.remove(task);
                    }
                }
            }
        }, null);
        // To support cancellation, we have to keep a reference to the currently running task.
        synchronized(runningTasks) {
            runningTasks.put(task, taskHandle);
        }
    }

    /**
     * Attempt to cancel a running AsyncTask. The task will still be delivered via {@link AsyncTask#onResult(Object)}
     * to the ResultHandler if it could not been cancelled in time.
     *
     * @param task The {@link AsyncTask} to cancel.
     * @see Future#cancel(boolean)
     */
    public void cancel(final AsyncTask<?> task) {
        synchronized(runningTasks) {
            try {
                Future<?> handle = runningTasks.get(task);
                // An unknown or finished task has no handle; it is only removed from the map.
                if (handle != null) {
                    // Try to cancel running task.
                    handle.cancel(cancelInterruptsIfRunning);
                }
            } finally {
                // Remove task from list of running AsyncTask instances.
                runningTasks.remove(task);
            }
        }
    }

    /**
     * Attempt to cancel all running tasks. The corresponding {@link AsyncTask} will still be delivered via
     * {@link AsyncTask#onResult(Object)} if it could not been cancelled in time.
     */
    public void cancelAll() {
        synchronized(runningTasks) {
            Iterator<Map.Entry<AsyncTask<?>, Future<?>>> iter = runningTasks.entrySet().iterator();
            while (iter.hasNext()) {
                // Attempt to cancel task.
                iter.next().getValue().cancel(cancelInterruptsIfRunning);
                // Remove task from list of running AsyncTask instances.
                iter.remove();
            }
        }
    }

    private static final class AsyncCallback<R> extends Handler {

        private final AsyncTask<R> asyncTask;

        private AsyncCallback(final AsyncTask<R> asyncTask) {
            this.asyncTask = asyncTask;
        }

        @Override
        public void handleMessage(final Message msg) {
            // Unchecked cast; obj is the R that execute sent with MESSAGE_TYPE_RESULT.
            R result = (R) msg.obj;
            asyncTask.onResult(result);
        }
    }


}
