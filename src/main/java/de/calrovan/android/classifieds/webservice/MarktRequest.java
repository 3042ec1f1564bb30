package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.utils.Retryable;

import java.util.concurrent.Future;

/**
 * All {@link MarktRequest} have to implement this interface.
 */
public interface MarktRequest<T> extends Retryable {

    /**
     * Submit this request and deliver results to resultHandler. The call returns immediately and
     * gets processed asynchronously.
     * 
     * @param resultHandler
     *        the {@link RequestResultHandler} that will receive the result
     * @param loadingStateHandlers
     *        a collection of {@link OnLoadingStateChangeListener}s that will receive loadings
     *        events
     */
    public void submit(RequestResultHandler<T> resultHandler,
            OnLoadingStateChangeListener... loadingStateHandlers);

    /**
     * Submit this request and deliver results to resultHandler.
     */
    public void submit(RequestResultHandler<T> resultHandler);

    /**
     * Submit this request and return a {@link Future} containing the result.
     */
    public Future<T> submitAndGet();

    /**
     * Cancels this request
     */
    void cancel();

    /**
     * Redeclared from Retryable. Every request must support a retry as well as submit,
     * submitAndGet and cancel.
     */
    @Override
    void retry();

}
