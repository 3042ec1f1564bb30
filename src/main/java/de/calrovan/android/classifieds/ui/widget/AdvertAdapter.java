/*
 * Feeds a list with adverts page by page from a search request source. loadMore submits at most
 * one request at a time. Its handler appends returned adverts to mItems, then moves the source to
 * the next page or clears it, and finally forwards the result to the caller's handler. A null
 * source means nothing more can be loaded. A non-null mCurrentRequest blocks further submissions
 * until one of the three callbacks resets it.
 */
package de.calrovan.android.classifieds.ui.widget;

import android.content.Context;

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

public abstract class AdvertAdapter extends OnDemandLoadingArrayAdapter<Advert> {

	private final Context mContext;
	/**
	 * Replaced by the next page's source after a full page, and set to null after a short or empty
	 * page. Null ends paging, as mayHaveMore reports.
	 */
	private SearchRequestSource mSearchRequestSource;
	/**
	 * Non-null while a request is pending. Each of the three callbacks clears it, so a later
	 * loadMore can submit again.
	 */
	private MarktRequest<IAdvertSearchResult> mCurrentRequest;
	private final RequestResultHandler<IAdvertSearchResult> mResultHandler;
	private final OnLoadingStateChangeListener[] mChangeListeners;

	public AdvertAdapter(Context context, SearchRequestSource searchRequestSource,
			RequestResultHandler<IAdvertSearchResult> resultHandler,
			int loadMoreThreshold, OnLoadingStateChangeListener... changeListeners) {
		this(context, searchRequestSource, null, resultHandler, loadMoreThreshold, changeListeners);
	}

	public AdvertAdapter(Context context, SearchRequestSource searchRequestSource, List<Advert> initialAdverts,
			RequestResultHandler<IAdvertSearchResult> resultHandler,
			int loadMoreThreshold, OnLoadingStateChangeListener... changeListeners) {
		super(loadMoreThreshold, initialAdverts);
		mContext = context;
		mSearchRequestSource = searchRequestSource;
		mResultHandler = resultHandler;
		mChangeListeners = changeListeners;
	}

	public Context getContext() {
		return mContext;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean mayHaveMore() {
		return mSearchRequestSource != null;
	}

	public void loadMoreAdverts() {
		// loadMore uses mSearchRequestSource without checking it for null, so this guard keeps it
		// from running after paging has ended.
		if (mayHaveMore()) {
			loadMore();
		}
	}

	@Override
	protected void loadMore() {
		// A call made while a request is still pending is dropped rather than queued.
		if (mCurrentRequest == null) {
			mCurrentRequest = mSearchRequestSource.createSearchRequest();
			mCurrentRequest.submit(new RequestResultHandler<IAdvertSearchResult>() {

				@Override
				public void handleResult(IAdvertSearchResult results) {
					List<Advert> advertsList = results.getAdverts();
					if (Assert.isNotEmpty(advertsList)) {
						mItems.addAll(advertsList);

						if (mSearchRequestSource instanceof PageableSearchRequestSource) {
							PageableSearchRequestSource pageableRequestSource = (PageableSearchRequestSource) mSearchRequestSource;
							// A page shorter than the limit counts as the last one. With a limit
							// of 20, a page of 12 adverts ends paging, while a page of 20 moves on
							// to the next page's source.
							if (advertsList.size() < pageableRequestSource.getLimit()) {
								mSearchRequestSource = null;
							} else {
								mSearchRequestSource = pageableRequestSource.nextPageSearchRequestSource();
							}
						} else {
							// A source that cannot page delivers one batch only.
							mSearchRequestSource = null;
						}
						notifyDataSetChanged();
					} else {
						// When the returned list fails the isNotEmpty check, nothing is appended,
						// no change is notified and paging stops.
						mSearchRequestSource = null;
					}
					// The caller's handler runs after the items and the source have been updated,
					// so it sees the new state. mCurrentRequest is still set during this call.
					mResultHandler.handleResult(results);
					mCurrentRequest = null;
				}

				@Override
				public void handleException(Exception exception, Retryable retryable) {
					mResultHandler.handleException(exception, retryable);
					mCurrentRequest = null;
				}

				@Override
				public void handleError(WebserviceFault fault) {
					mResultHandler.handleError(fault);
					mCurrentRequest = null;
				}
			}, mChangeListeners);
		}
	}

	public SearchRequestSource getSearchRequestSource() {
		return mSearchRequestSource;
	}

	public List<Advert> getLoadedAdverts() {
		// Read-only view over the adapter's live list, so adverts loaded later show through it.
		return Collections.unmodifiableList(mItems);
	}

}
