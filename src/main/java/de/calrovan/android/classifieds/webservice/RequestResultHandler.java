/*
 * Callback for a request's outcome: a parsed result, an exception plus a Retryable, or a web
 * service fault.
 */
package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.model.WebserviceFault;
import de.calrovan.android.classifieds.utils.Retryable;

public interface RequestResultHandler<T> {

  void handleResult(T result);

  void handleException(Exception exception, Retryable retryable);

  void handleError(WebserviceFault fault);

}
