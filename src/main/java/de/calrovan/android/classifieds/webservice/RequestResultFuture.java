/*
 * Bridges the callback-style RequestResultHandler to a blocking Future. A worker thread calls one
 * of the handle methods, which records a result or a fault under this object's lock and wakes all
 * waiters, while get blocks on that same lock until one arrives. A fault takes precedence over a
 * result, and cancellation is not supported.
 */
package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.model.WebserviceFault;
import de.calrovan.android.classifieds.utils.Retryable;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class RequestResultFuture<T> implements Future<T>, RequestResultHandler<T> {

  /**
   * Separate flag so that a null result still counts as received.
   */
  private boolean resultReceived;
  private T result;
  private Exception fault;

  public RequestResultFuture() {
    super();
    resultReceived = false;
  }

  @Override
  public synchronized boolean cancel(boolean mayInterruptIfRunning) {
    throw new UnsupportedOperationException("Canceling not supported.");
  }

  @Override
  public boolean isCancelled() {
    throw new UnsupportedOperationException("Canceling not supported.");
  }

  @Override
  public synchronized boolean isDone() {
    // exceptions are also a result
    return resultReceived || (fault != null);
  }

  @Override
  public T get() throws InterruptedException, ExecutionException {
    try {
      return doGet(null);
    } catch (TimeoutException e) {
      // cannot occur, but we have to handle the exception
      throw new AssertionError(e);
    }
  }

  @Override
  public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException,
      TimeoutException {
    return doGet(TimeUnit.MILLISECONDS.convert(timeout, unit));
  }

  /**
   * The fault is checked first, so a fault wins even if a result was also set. A null timeout
   * waits until done. A positive one waits in slices and recomputes the remainder after each
   * wakeup, e.g. 500 ms with a wakeup at 200 ms leaves 300. Zero or negative skips waiting and
   * throws TimeoutException unless already done.
   */
  private synchronized T doGet(final Long timeoutMs) throws InterruptedException,
      ExecutionException, TimeoutException {
    if (fault != null) {
      throw new ExecutionException(fault);
    }
    if (resultReceived) {
      return result;
    }
    if (timeoutMs == null) {
      while (fault == null && !resultReceived) {
        this.wait(0);
      }
    } else if (timeoutMs > 0) {
      final long deadline = System.currentTimeMillis() + timeoutMs;
      long remaining = timeoutMs;
      while (fault == null && !resultReceived && remaining > 0) {
        this.wait(remaining);
        remaining = deadline - System.currentTimeMillis();
      }
    }
    if (fault != null) {
      throw new ExecutionException(fault);
    } else if (!resultReceived) {
      throw new TimeoutException();
    } else {
      return result;
    }
  }

  @Override
  public synchronized void handleResult(final T result) {
    this.resultReceived = true;
    this.result = result;
    notifyAll();
  }

  @Override
  public synchronized void handleException(final Exception exception,
                                           final Retryable retryable) {
    this.fault = exception;
    notifyAll();
  }

  @Override
  public synchronized void handleError(final WebserviceFault fault) {
    this.fault = fault;
    notifyAll();
  }

}
