/*
 * Adapts a request that yields a single Advert into one yielding an IAdvertSearchResult, so a lone
 * advert can be used wherever search results are expected. The returned request forwards
 * submission to the advert request with a wrapping handler. That handler turns the advert into a
 * one-entry search result and passes exceptions and faults through unchanged.
 */
package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.model.Advert;
import de.calrovan.android.classifieds.model.AdvertSearchResult;
import de.calrovan.android.classifieds.model.IAdvertSearchResult;
import de.calrovan.android.classifieds.model.SearchCriterion;
import de.calrovan.android.classifieds.model.SearchNavigator;
import de.calrovan.android.classifieds.model.SortingOption;
import de.calrovan.android.classifieds.model.WebserviceFault;
import de.calrovan.android.classifieds.utils.Retryable;

import java.util.Collections;
import java.util.List;

public class RequestUtils {

  public static MarktRequest<IAdvertSearchResult> advertToSingletonSearchRequest(final MarktRequest<Advert> advertRequest) {
    return new AbstractMarktRequest<IAdvertSearchResult>() {

      // No-op; cancellation is not forwarded to advertRequest.
      @Override
      public void cancel() {
      }

      @Override
      public void submitInternal(final RequestResultHandler<IAdvertSearchResult> resultHandler,
                                 final OnLoadingStateChangeListener... loadingListeners) {
        // Loading listeners are handed to the wrapped request unchanged.
        advertRequest.submit(new AdvertToSingletonSearchHandler(resultHandler), loadingListeners);
      }

    };
  }

  private static final class AdvertToSingletonSearchHandler implements RequestResultHandler<Advert> {
    private final RequestResultHandler<IAdvertSearchResult> resultHandler;

    public AdvertToSingletonSearchHandler(final RequestResultHandler<IAdvertSearchResult> resultHandler) {
      this.resultHandler = resultHandler;
    }

    @Override
    public void handleResult(final Advert advert) {
      String searchId;
      List<Advert> adverts;
      // A null advert yields a search result with no id, no adverts and a count of 0.
      if (advert == null) {
        searchId = null;
        adverts = Collections.emptyList();
      } else {
        String notLocalizedAdvertIdLabel = Application.getContext().getString(R.string.advertAttribute_advertId);
        // Builds an id of the form label: "id", e.g. label L and advert id 42 give L: "42".
        searchId = String.format("%s: \"%s\"", notLocalizedAdvertIdLabel, advert.getAdvertId());
        adverts = Collections.singletonList(advert);
      }
      // No criteria, sorting options or navigators apply to a single advert, so empty lists are
      // passed.
      List<SearchCriterion> criteria = Collections.emptyList();
      List<SortingOption> sortingOptions = Collections.emptyList();
      List<SearchNavigator> navigators = Collections.emptyList();
      resultHandler.handleResult(new AdvertSearchResult(searchId, adverts, adverts.size(), criteria, sortingOptions, navigators));
    }

    @Override
    public void handleException(final Exception exception, Retryable retryable) {
      resultHandler.handleException(exception, retryable);
    }

    @Override
    public void handleError(final WebserviceFault fault) {
      resultHandler.handleError(fault);
    }
  }

}
