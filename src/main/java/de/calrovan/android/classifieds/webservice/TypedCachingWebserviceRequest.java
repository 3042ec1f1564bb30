package de.calrovan.android.classifieds.webservice;

import com.android.volley.VolleyError;

import de.calrovan.android.classifieds.utils.cache.Cache;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves results from typedCache under getTypedCacheKey() when possible, and can refresh stale
 * entries in the background.
 */
public abstract class TypedCachingWebserviceRequest<E extends Serializable> extends
    MarktWebserviceRequest<E> {

  private final Cache<E> typedCache;
  /**
   * A negative value, the default of -1, turns off background refresh.
   */
  private final long refreshIfOlderThan;

  /* Ignore all responses of underlying superclass when it was a cache based refresh */
  private boolean isRefreshing = false;

  protected TypedCachingWebserviceRequest(final Cache<E> typedCache, final String fromService) {
    this(typedCache, fromService, -1);
  }

  protected TypedCachingWebserviceRequest(final Cache<E> typedCache,
                                          final String fromService,
                                          final long refreshIfOlderThan) {
    super(fromService);
    this.typedCache = typedCache;
    this.refreshIfOlderThan = refreshIfOlderThan;
  }

  /**
   * If non-null this method is also used in
   * {@link TypedCachingWebserviceRequest#parseWebserviceResult(JSONObject)}
   * 
   * @return the cache key to be used to store/receive the successful web service response
   */
  protected abstract String getTypedCacheKey();

  /**
   * Parses the web service result.
   * 
   * @return the parsed result or null if the data was not yet available
   */
  protected abstract E parseWebserviceResultInternal(final JSONObject jsonResult)
      throws JSONException;

  /**
   * First check cache. If a cache.get returns non-null an implementing web service result is
   * build.
   */
  @Override
  protected void submitInternal() {
    String cacheKey = getTypedCacheKey();
    if (cacheKey == null) {
      super.submitInternal();
    } else {
      // A missing entry, or an entry holding a null item, falls through to a normal request.
      Cache.CacheEntry<E> cacheEntry = typedCache.get(cacheKey);
      if (cacheEntry == null) {
        super.submitInternal();
      } else {
        E result = cacheEntry.getItem();
        if (result == null) {
          super.submitInternal();
        } else {
          // return something we already have
          deliverResponse(result);

          // additionally refresh cache if needed
          if (refreshIfOlderThan >= 0 && cacheEntry.isOlderThan(refreshIfOlderThan)) {
            /* Flag this request as refresh-only request to be able to ignore all callbacks. */
            isRefreshing = true;
            // deliverResponse has already run with isRefreshing false, so the cached result went
            // out first. Setting the flag earlier would swallow it.
            super.submitInternal();
          }
        }
      }
    }
  }

  /**
   * Ignore all error callbacks during a refresh related request.
   */
  @Override
  public void deliverError(final VolleyError err) {
    if (isRefreshing) {
      // Only one callback is swallowed; the flag resets so the instance delivers normally
      // afterwards.
      isRefreshing = false;
    } else {
      super.deliverError(err);
    }
  }

  /**
   * Ignore all response callbacks during a refresh related request.
   */
  @Override
  protected void deliverResponse(final E result) {
    if (isRefreshing) {
      isRefreshing = false;
    } else {
      // Cached hits pass through here as well, so modifyResultBeforeDelivery applies to both
      // cached and fetched results.
      super.deliverResponse(modifyResultBeforeDelivery(result));
    }
  }

  /**
   * Subclasses can modify the to be delivered result in its original and same type. This method is
   * only called when the data is not cache-refreshing related.
   * 
   * @param result
   *          The to be delivered result.
   * @return A result to be used in {@link #deliverResponse(Object)}.
   */
  protected E modifyResultBeforeDelivery(final E result) {
    return result;
  }

  /**
   * Use the extracted methods to store the parsed result within cache.
   */
  @Override
  protected final E parseWebserviceResult(final JSONObject jsonResult) throws JSONException {
    String cacheKey = getTypedCacheKey();
    E parsedResult = parseWebserviceResultInternal(jsonResult);
    // Results are cached even during a refresh, which is how the refresh takes effect. Null
    // results and null keys are never stored.
    if ((parsedResult != null) && (cacheKey != null)) {
      typedCache.put(cacheKey, parsedResult);
    }
    return parsedResult;
  }

}
