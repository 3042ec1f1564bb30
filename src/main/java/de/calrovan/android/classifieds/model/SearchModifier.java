/*
 * Mutable bean holding a label, a result count and a map of search parameters; until their setters
 * run these are null, 0 and null.
 */
package de.calrovan.android.classifieds.model;

import java.util.Map;

public final class SearchModifier {

	private String label;
	
	private int resultCount;
	
	/**
	 * Stored and returned by reference without copying, so caller changes to the map show here.
	 */
	private Map<String, String> searchParams;

	public final String getLabel() {
		return label;
	}

	public final void setLabel(final String label) {
		this.label = label;
	}

	public final int getResultCount() {
		return resultCount;
	}

	public final void setResultCount(final int resultCount) {
		this.resultCount = resultCount;
	}

	public final Map<String, String> getSearchParams() {
		return searchParams;
	}

	public final void setSearchParams(final Map<String, String> searchParams) {
		this.searchParams = searchParams;
	}
	
	
}
