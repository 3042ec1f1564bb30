/*
 * Immutable paging state for the bookmarks request: a fixed page size of 20, plain text always on,
 * and an offset that grows by one page per step. nextPageSearchRequestSource returns a new
 * instance, so offsets run 0, 20, 40 and no instance ever changes.
 */
package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.model.IAdvertSearchResult;

public class GetBookmarksRequestParams implements PageableSearchRequestSource {

	private static final long serialVersionUID = -3434413608646900029L;

	private final int limit = 20;
	private final int offset;
	private final boolean plainText = true;

	public GetBookmarksRequestParams() {
		this(0);
	}

	/**
	 * Private, so outside code can only start at offset 0; later offsets come only from
	 * nextPageSearchRequestSource.
	 */
	private GetBookmarksRequestParams(int offset) {
		this.offset = offset;
	}

	@Override
	public MarktRequest<IAdvertSearchResult> createSearchRequest() {
		return new GetBookmarksRequest(this);
	}

	@Override
	public int getLimit() {
		return limit;
	}

	public final int getOffset() {
		return offset;
	}

	public final boolean isPlainText() {
		return plainText;
	}

	@Override
	public SearchRequestSource nextPageSearchRequestSource() {
		return new GetBookmarksRequestParams(getOffset() + limit);
	}
}
