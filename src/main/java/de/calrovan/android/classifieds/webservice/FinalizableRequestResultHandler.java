/*
 * Each of the three RequestResultHandler callbacks delegates to its abstract counterpart inside
 * try/finally. onFinally therefore runs once per callback, after the counterpart returns or
 * throws. An exception from the counterpart still propagates, after onFinally has run.
 */
package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.model.WebserviceFault;
import de.calrovan.android.classifieds.utils.Retryable;

/**
 * A handler that always runs the onFinally method, whether it handles a result, an exception or an error.
 */
public abstract class FinalizableRequestResultHandler<T> implements RequestResultHandler<T> {

    @Override
    public void handleResult(T result) {
        try {
            handleResultInternal(result);
        } finally {
            onFinally();
        }
    }
    
    @Override
    public void handleException(Exception exception, Retryable retryable) {
        try {
            handleExceptionInternal(exception, retryable);
        } finally {
            onFinally();
        }
    }
    
    @Override
    public void handleError(WebserviceFault fault) {
        try {
            handleErrorInternal(fault);
        } finally {
            onFinally();
        }
    }
    
    protected abstract void handleResultInternal(T result);
    /**
     * Suited to cleanup that must happen on every outcome. It also runs when the counterpart
     * throws.
     */
    protected abstract void onFinally();
    protected abstract void handleExceptionInternal(Exception exception, Retryable retryable);
    protected abstract void handleErrorInternal(WebserviceFault fault);
}
