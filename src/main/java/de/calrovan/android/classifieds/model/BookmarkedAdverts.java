/*
 * Bookmark list adapted to the search-result interface so it can be handled like a search page.
 * Only the adverts, the total bookmark count and the offset carry data. Every other interface
 * method returns null, so callers of IAdvertSearchResult must cope with missing criteria,
 * keywords, category, sorting and description.
 */
package de.calrovan.android.classifieds.model;

import java.util.List;

public final class BookmarkedAdverts implements IAdvertSearchResult {
	private final List<Advert> adverts;
	/**
	 * The total across all bookmarks, which can exceed the size of the adverts page held here.
	 */
	private final int totalBookmarksCount;

	/**
	 * Defaults to 0 until setOffset is called.
	 */
	private int offset;

	public BookmarkedAdverts(List<Advert> adverts, int totalBookmarksCount) {
		this.adverts = adverts;
		this.totalBookmarksCount = totalBookmarksCount;
	}

	/* (non-Javadoc)
	 * @see de.calrovan.android.classifieds.model.IAdvertSearchResult#getAdverts()
	 */
	@Override
	public List<Advert> getAdverts() {
		return adverts;
	}

	/* (non-Javadoc)
	 * @see de.calrovan.android.classifieds.model.IAdvertSearchResult#getTotalResultSize()
	 */
	@Override
	public int getTotalResultSize() {
		return totalBookmarksCount;
	}

	/* (non-Javadoc)
	 * @see de.calrovan.android.classifieds.model.IAdvertSearchResult#getOffset()
	 */
	@Override
	public int getOffset() {
		return offset;
	}
	
	public void setOffset(int offset) {
		this.offset = offset;
	}

	/* (non-Javadoc)
	 * @see de.calrovan.android.classifieds.model.IAdvertSearchResult#getSearchCriteria()
	 */
	@Override
	public List<SearchCriterion> getSearchCriteria() {
		// Bookmarks carry no search criteria, so null is returned instead of an empty list.
		return null;
	}

	/* (non-Javadoc)
	 * @see de.calrovan.android.classifieds.model.IAdvertSearchResult#getSearchKeywords()
	 */
	@Override
	public String getSearchKeywords() {
		return null;
	}

	/* (non-Javadoc)
	 * @see de.calrovan.android.classifieds.model.IAdvertSearchResult#getSearchCategoryId()
	 */
	@Override
	public String getSearchCategoryId() {
		return null;
	}

	/* (non-Javadoc)
	 * @see de.calrovan.android.classifieds.model.IAdvertSearchResult#getSortingOptions()
	 */
	@Override
	public List<SortingOption> getSortingOptions() {
		// Null, not an empty list, which is why getCurrentSortingOption also returns null.
		return null;
	}

	/* (non-Javadoc)
	 * @see de.calrovan.android.classifieds.model.IAdvertSearchResult#getDescription()
	 */
	@Override
	public String getDescription() {
		return null;
	}

	/* (non-Javadoc)
	 * @see de.calrovan.android.classifieds.model.IAdvertSearchResult#getCurrentSortingOption()
	 */
	@Override
	public SortingOption getCurrentSortingOption() {
		return null;
	}

}
