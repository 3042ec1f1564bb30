/*
 * Keeps the offset between the device clock and the server clock, in seconds, so that timestamps
 * can be given in server time. The offset is fetched once through GetServerTimeRequest and cached
 * in a static field. Later calls compute from the local clock, failures clear the cache, and reset
 * clears it and can refetch.
 */
package de.calrovan.android.classifieds.webservice;

import android.util.Log;

import de.calrovan.android.classifieds.model.WebserviceFault;
import de.calrovan.android.classifieds.utils.Retryable;

public class ServerTimeHelper {

  private static final String TAG = "ServerTimeHelper";

  /**
   * System seconds minus server seconds; null means not yet known.
   */
  private static Long timestampDifference = null;

  /**
   * Get timestamp corrected with difference to server time.
   * Warning: synchronous method using an asynchronous retryable. Use with caution.
   */
  public static String getTimestamp() {
    String timestamp;
    try {
      RequestResultFuture<Long> future = new RequestResultFuture<Long>();
      getTimestamp(future);
      // Blocks with no timeout until the callback fires; any failure falls back to uncorrected
      // local seconds.
      timestamp = String.valueOf(future.get());
    } catch (Exception e) {
      Log.e(TAG, "Unable to retrieve server timestamp difference", e);
      timestamp = String.valueOf(System.currentTimeMillis() / 1000);
    }
    return timestamp;
  }

  /**
   * Current time in milliseconds, corrected by the known difference to the server time.
   */
  public static long getCurrentTimeMillisCorrected() {
    long time = System.currentTimeMillis();
    // Copied to a local so that the null check and the use see the same value.
    Long timestampDifference = ServerTimeHelper.timestampDifference;
    if (timestampDifference != null) {
      // The offset is in seconds, hence the factor 1000 when subtracting it from milliseconds.
      time -= timestampDifference * 1000;
    }
    return time;
  }

  public static void getTimestamp(final RequestResultHandler<Long> resultHandler) {
    // read cached value
    Long timestampDifference = ServerTimeHelper.timestampDifference;
    if (timestampDifference != null) {
      // use corrected time value
      long timestamp = (System.currentTimeMillis() / 1000) - timestampDifference;
      if (resultHandler != null) {
        resultHandler.handleResult(timestamp);
      }
    } else {
      // delegate to the web service
      GetServerTimeRequest request = new GetServerTimeRequest();
      request.submit(new RequestResultHandler<Long>() {

        @Override
        public void handleResult(final Long serverTime) {
          // calculate difference between system and server time
          long currentSystemTime = System.currentTimeMillis() / 1000;
          // E.g. device 1000 s and server 990 s give an offset of 10; the returned timestamp, 1000
          // - 10, equals the server time.
          long timestampDifference = currentSystemTime - serverTime;
          ServerTimeHelper.timestampDifference = timestampDifference;
          long timestamp = currentSystemTime - timestampDifference;
          if (resultHandler != null) {
            resultHandler.handleResult(timestamp);
          }
        }

        @Override
        public void handleException(final Exception exception, Retryable retryable) {
          // Clearing on failure makes the next call ask the server again.
          ServerTimeHelper.timestampDifference = null;
          if (resultHandler != null) {
            resultHandler.handleException(exception, retryable);
          }
        }

        @Override
        public void handleError(final WebserviceFault fault) {
          ServerTimeHelper.timestampDifference = null;
          if (resultHandler != null) {
            resultHandler.handleError(fault);
          }
        }
      });
    }
  }

  public static void prefetchServerTime() {
    try {
      // A null handler is allowed here, so the result only fills the cache.
      getTimestamp(null);
    } catch (Exception exc) {
      // ignore exceptions in prefetching
    }
  }

  public static void resetServerTime(boolean prefetch) {
    timestampDifference = null;
    if (prefetch) {
      prefetchServerTime();
    }
  }

}
