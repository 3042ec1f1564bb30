/*
 * Actions that a StartPageButton can trigger through its onAction field.
 */
package de.calrovan.android.classifieds.model;

public enum StartPageAction {
	CATEGORY_BROWSER,
	CATEGORY_BROWSER_FOR_SEARCH_GALLERY,
	CATEGORY_BROWSER_FOR_SEARCH_LIST,
	SEARCH,
	SEARCH_GALLERY,
	SEARCH_LIST,
	SEARCH_NEW_NEAR,
	CREATE_ADVERT,
	SHOW_MESSAGE,
	OPEN_FEEDBACK,
	OPEN_URL;
	
	/**
	 * valueOf throws on a null or unknown name; both cases are caught and returned as null, so
	 * callers must check the result.
	 */
	public static StartPageAction fromNameOrNull(final String name) {
		try {
			return valueOf(name);
		} catch (Exception e) {
			return null;
		}
	}
}
