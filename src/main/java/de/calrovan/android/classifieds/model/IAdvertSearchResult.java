/*
 * Read-only view of advert search results: description, keywords and category, total count and
 * offset, the adverts, sort options and criteria.
 */
package de.calrovan.android.classifieds.model;

import java.util.List;

public interface IAdvertSearchResult {

	String getDescription();

	String getSearchKeywords();

	String getSearchCategoryId();

	int getTotalResultSize();

	int getOffset();

	List<Advert> getAdverts();

	List<SortingOption> getSortingOptions();

	SortingOption getCurrentSortingOption();

	List<SearchCriterion> getSearchCriteria();

}
