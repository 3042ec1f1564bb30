/*
 * Search result page that also derives the keyword and category id from the criteria it was built
 * with. Both parameter names are read from string resources when the class loads, so the
 * application context must be available by then. The offset is the only value that can change
 * after construction.
 */
package de.calrovan.android.classifieds.model;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;

import java.util.List;

public class AdvertSearchResult implements IAdvertSearchResult {
	/**
	 * These static lookups run at class initialization, so a missing Application context would
	 * fail class loading.
	 */
	private final static String KEYWORDS_PARAM = Application.getContext().getString(R.string.REST_SEARCH_PARAM_KEYWORDS);
	private final static String CATEGORY_ID_PARAM = Application.getContext().getString(R.string.REST_SEARCH_PARAM_CATEGORYID);
	
	private final String description;

	private final List<Advert> adverts;

	private final int totalResultSize;

	/**
	 * Not set by the constructor, so it is 0 until setOffset is called.
	 */
	private int offset;

	private final List<SearchCriterion> searchCriteria;

	private String searchKeyword;

	private String searchCategoryId;

	private final List<SortingOption> sortingOptions;

	private final List<SearchNavigator> navigators;

	public AdvertSearchResult(String description, List<Advert> adverts,
			int totalResultSize, List<SearchCriterion> searchCriteria,
			List<SortingOption> sortingOptions, List<SearchNavigator> navigators) {
		this.description = description;
		this.adverts = adverts;
		this.totalResultSize = totalResultSize;
		this.searchCriteria = searchCriteria;
		this.sortingOptions = sortingOptions;
		this.navigators = navigators;
		
		// With null criteria, both the keyword and the category id stay null.
		if(this.searchCriteria != null) {
			for(SearchCriterion criterion : this.searchCriteria) {
				// If several criteria share a parameter name, the last one in the list wins.
				if(KEYWORDS_PARAM.equals(criterion.getParamName())) {
					this.searchKeyword = criterion.getParamValue();
				} else if(CATEGORY_ID_PARAM.equals(criterion.getParamName())) {
					this.searchCategoryId = criterion.getParamValue();
				}
			}
		}
	}

	@Override
	public final String getDescription() {
		return description;
	}

	@Override
	public final List<Advert> getAdverts() {
		return adverts;
	}

	@Override
	public final int getTotalResultSize() {
		return totalResultSize;
	}

	@Override
	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	@Override
	public final List<SearchCriterion> getSearchCriteria() {
		return searchCriteria;
	}

	/* (non-Javadoc)
	 * @see de.calrovan.android.classifieds.model.IAdvertSearchResult#getSearchKeywords()
	 */
	@Override
	public String getSearchKeywords() {
		return searchKeyword;
	}

	/* (non-Javadoc)
	 * @see de.calrovan.android.classifieds.model.IAdvertSearchResult#getSearchCategoryId()
	 */
	@Override
	public String getSearchCategoryId() {
		return searchCategoryId;
	}

	@Override
	public final List<SortingOption> getSortingOptions() {
		return sortingOptions;
	}

	/* (non-Javadoc)
	 * @see de.calrovan.android.classifieds.model.IAdvertSearchResult#getCurrentSortingOption()
	 */
	@Override
	public final SortingOption getCurrentSortingOption() {
		// Returns the first option flagged as current, or null when there are no options or none
		// is flagged.
		if (sortingOptions != null) {
			for (SortingOption option : sortingOptions) {
				if (option.isCurrentSorting()) {
					return option;
				}
			}
		}
		return null;
	}

	public final List<SearchNavigator> getNavigators() {
		return navigators;
	}
}
