/*
 * Feeds adverts into the paged list from a chain of search request sources. Each loadMore submits
 * one request from the current source and appends the returned adverts to the inherited item list.
 * It then replaces the source with the next page's source, or with null once results run out, and
 * mayHaveMore reads that null to stop further loading. Only one request runs at a time: it is
 * tracked in mCurrentRequest, and every callback clears it. Every callback forwards to the
 * caller's handler, and a successful result also updates the empty view, the loading state and the
 * footer.
 */
package de.calrovan.android.classifieds.ui.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import de.calrovan.android.classifieds.model.Advert;
import de.calrovan.android.classifieds.model.IAdvertSearchResult;
import de.calrovan.android.classifieds.model.WebserviceFault;
import de.calrovan.android.classifieds.utils.Assert;
import de.calrovan.android.classifieds.utils.Retryable;
import de.calrovan.android.classifieds.webservice.MarktRequest;
import de.calrovan.android.classifieds.webservice.OnLoadingStateChangeListener;
import de.calrovan.android.classifieds.webservice.PageableSearchRequestSource;
import de.calrovan.android.classifieds.webservice.RequestResultHandler;
import de.calrovan.android.classifieds.webservice.SearchRequestSource;

import java.util.Collections;
import java.util.List;

public abstract class AdvertRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends OnDemandLoadingRecyclerViewArrayAdapter<Advert, VH> {

    /**
     * State shown by the footer; isLoading is true only for the two states that still expect data.
     */
    public static enum ResultLoadingState {
        LOADING(true), LOADING_MORE(true), NO_RESULTS(false), NO_MORE_RESULTS(false);

        private final boolean isLoading;

        ResultLoadingState(boolean isLoading) {
            this.isLoading = isLoading;
        }

        public boolean isLoading() {
            return isLoading;
        }

        /**
         * A first page (isNewSearch) gives LOADING when more may follow, NO_MORE_RESULTS when it
         * has results but no more, and NO_RESULTS otherwise; a later page gives LOADING_MORE or
         * NO_MORE_RESULTS and ignores hasResults.
         */
        public static ResultLoadingState fromFlags(boolean isNewSearch, boolean hasResults, boolean mayHaveMoreResults) {
            return isNewSearch ?
                    mayHaveMoreResults ? LOADING : (hasResults ? NO_MORE_RESULTS : NO_RESULTS) :
                    mayHaveMoreResults ? LOADING_MORE : NO_MORE_RESULTS;
        }
    }

    private final RequestResultHandler<IAdvertSearchResult> mResultHandler;
    private final OnLoadingStateChangeListener[] mChangeListeners;
    private final View mEmptyView;

    /**
     * Source for the next request, or null once no further page exists.
     */
    private SearchRequestSource mSearchRequestSource;
    /**
     * Non-null while a request is in flight, which keeps loadMore from submitting a second one.
     */
    private MarktRequest<IAdvertSearchResult> mCurrentRequest;
    /**
     * Stays LOADING until the first result arrives.
     */
    private ResultLoadingState mLoadingState = ResultLoadingState.LOADING;

    public AdvertRecyclerViewAdapter(SearchRequestSource searchRequestSource,
                                     List<Advert> initialAdverts,
                                     RequestResultHandler<IAdvertSearchResult> resultHandler,
                                     int loadMoreThreshold,
                                     View emptyView,
                                     OnLoadingStateChangeListener... changeListeners) {
        super(loadMoreThreshold, initialAdverts);
        mSearchRequestSource = searchRequestSource;
        mResultHandler = resultHandler;
        mEmptyView = emptyView;
        mChangeListeners = changeListeners;
    }

    public ResultLoadingState getLoadingState() {
        return mLoadingState;
    }

    @Override
    public long getItemIdInternal(int adapterPosition) {
        // the index is used as id
        return adapterPosition;
    }

    @Override
    public boolean mayHaveMore() {
        return mSearchRequestSource != null;
    }

    public void loadMoreAdverts() {
        if (mayHaveMore())
            loadMore();
    }

    @Override
    protected void loadMore() {
        // Calls made while a request is pending are dropped, not queued.
        if (mCurrentRequest == null) {

            // Hidden while loading; only a successful result can show it again.
            if (mEmptyView != null)
                mEmptyView.setVisibility(View.GONE);

            mCurrentRequest = mSearchRequestSource.createSearchRequest();
            mCurrentRequest.submit(
                    new RequestResultHandler<IAdvertSearchResult>() {
                        @Override
                        public void handleResult(IAdvertSearchResult results) {
                            List<Advert> advertsList = results.getAdverts();
                            if (Assert.isNotEmpty(advertsList)) {
                                // Taken before appending, so with 40 loaded adverts and 20 new
                                // ones the range reported is 40 to 59, ahead of the footer.
                                final int insertStart = mItems.size();
                                mItems.addAll(advertsList);
                                if (mSearchRequestSource instanceof PageableSearchRequestSource) {
                                    PageableSearchRequestSource pageableRequestSource = (PageableSearchRequestSource) mSearchRequestSource;
                                    // A short page ends paging: with a limit of 20, a page of 12
                                    // sets the source to null, while a full page of 20 moves on to
                                    // the next page's source.
                                    if (advertsList.size() < pageableRequestSource.getLimit())
                                        mSearchRequestSource = null;
                                    else
                                        mSearchRequestSource = pageableRequestSource.nextPageSearchRequestSource();
                                } else {
                                    mSearchRequestSource = null;
                                }

                                notifyAdvertRangeInserted(insertStart, advertsList.size());
                            } else {
                                // An empty or null advert list also ends paging.
                                mSearchRequestSource = null;
                            }

                            mResultHandler.handleResult(results);
                            // Cleared after the source is updated, so the next loadMore uses the
                            // new page's source.
                            mCurrentRequest = null;
                            // Shown only when the whole search matched nothing, not when a later
                            // page comes back empty.
                            if (mEmptyView != null)
                                mEmptyView.setVisibility(results.getTotalResultSize() == 0 ? View.VISIBLE : View.GONE);

                            // An offset of 0 marks the first page of a search.
                            final boolean newSearch = results.getOffset() == 0;
                            final boolean hasResults = results.getTotalResultSize() != 0;
                            final boolean mayHaveMoreResults = mayHaveMore();
                            mLoadingState = ResultLoadingState.fromFlags(newSearch, hasResults, mayHaveMoreResults);

                            // The footer is redrawn so it reflects the new loading state.
                            notifyFooterChanged();
                        }

                        @Override
                        public void handleException(Exception exception, Retryable retryable) {
                            mResultHandler.handleException(exception, retryable);
                            // The source and loading state are left as they were, so a later
                            // loadMore repeats the same page.
                            mCurrentRequest = null;
                        }

                        @Override
                        public void handleError(WebserviceFault fault) {
                            mResultHandler.handleError(fault);
                            mCurrentRequest = null;
                        }
                    },
                    mChangeListeners
            );
        }
    }

    /**
     * Adverts occupy adapter positions 0 to n-1 with the footer after them, so positions pass
     * through unchanged; subclasses may override this to shift them.
     */
    protected void notifyAdvertRangeInserted(int advertPositionStart, int count) {
        notifyItemRangeInserted(advertPositionStart, count);
    }

    public SearchRequestSource getSearchRequestSource() {
        return mSearchRequestSource;
    }

    public List<Advert> getLoadedAdverts() {
        // Read-only view of the live list, so later appends show through it.
        return Collections.unmodifiableList(mItems);
    }
}
