/*
 * Holds the paging position and feature flags for an advert search and derives the parameters for
 * the next page from them. The limit is fixed at construction, while the offset and flags can be
 * changed. By default the search asks for plain text, description, search params and sorting
 * options, with navigators and the image filter off. nextPageRequestParams clones the object,
 * moves the offset on by one page and switches off the extra search data, so the pages derived
 * this way don't ask for it again.
 */
package de.calrovan.android.classifieds.webservice;

public abstract class AbstractGetAdvertsRequestParams implements PageableSearchRequestSource, Cloneable {

	private int offset = 0;
	private boolean plainText = true;
	private boolean enableNavigators = false;
	private boolean returnDescription = true;
	private boolean returnSearchParams = true;
	private boolean returnSortingOptions = true;
	private boolean requireImage = false;
	
	/**
	 * Page size; it is final and cloning copies it, so every derived page keeps the same limit.
	 */
	private final int limit;

	public AbstractGetAdvertsRequestParams(int limit) {
		this.limit = limit;
	}
	
	public final int getOffset() {
		return offset;
	}
	
	public final void setOffset(int offset) {
		this.offset = offset;
	}
	
	public final boolean isPlainText() {
		return plainText;
	}
	
	public final void setPlainText(boolean plainText) {
		this.plainText = plainText;
	}
	
	/**
	 * Turns off the four extra outputs but leaves plainText and requireImage unchanged; it returns
	 * this so calls can be chained.
	 */
	public final AbstractGetAdvertsRequestParams setAllSearchFeaturesDisabled() {
		setNavigatorsEnabled(false);
		setReturnDescription(false);
		setReturnSearchParams(false);
		setReturnSortingOptions(false);
		return this;
	}
	
	public final boolean isNavigatorsEnabled() {
		return enableNavigators;
	}
	
	public final void setNavigatorsEnabled(boolean enableNavigators) {
		this.enableNavigators = enableNavigators;
	}

	public final boolean isReturnDescription() {
		return returnDescription;
	}

	public final void setReturnDescription(boolean returnDescription) {
		this.returnDescription = returnDescription;
	}

	public final boolean isReturnSearchParams() {
		return returnSearchParams;
	}

	public final void setReturnSearchParams(boolean returnSearchParams) {
		this.returnSearchParams = returnSearchParams;
	}

	public final boolean isReturnSortingOptions() {
		return returnSortingOptions;
	}

	public final void setReturnSortingOptions(boolean returnSortingOptions) {
		this.returnSortingOptions = returnSortingOptions;
	}

	public final boolean isRequireImage() {
		return requireImage;
	}

	public final void setRequireImage(boolean requireImage) {
		this.requireImage = requireImage;
	}
	
	@Override
	public final int getLimit() {
		return limit;
	}
	
	public AbstractGetAdvertsRequestParams nextPageRequestParams() {
		// Object.clone makes a field-by-field copy; every field is a primitive, so the copy shares
		// no state with this instance.
		AbstractGetAdvertsRequestParams params = clone();
		// The next offset is the current offset plus the limit, e.g. offset 20 with limit 10 gives
		// 30.
		params.setOffset(getOffset() + getLimit());
		params.setReturnDescription(false);
		params.setReturnSearchParams(false);
		params.setReturnSortingOptions(false);
		params.setNavigatorsEnabled(false);
		return params;
	}
	
	@Override
	public SearchRequestSource nextPageSearchRequestSource() {
		return nextPageRequestParams();
	}
	
	@Override
	public AbstractGetAdvertsRequestParams clone() {
		try {
			return (AbstractGetAdvertsRequestParams) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
