/*
 * Names three detail levels, each with one layout for a single-column list and one for a
 * multi-column gallery, and maps stored names or ordinals to a level, falling back to DEFAULT.
 */
package de.calrovan.android.classifieds.persistence;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;

/**
 * Holds the setting for the detail level when displaying search results.
 *
 */
public enum SearchResultDetailLevel {

	ONLY_IMAGE(R.layout.advert_result_item_only_image, R.layout.advert_result_list_item_low_details),
	MEDIUM(R.layout.advert_result_item_medium_details, R.layout.advert_result_list_item_medium_details),
	HIGH(R.layout.advert_result_item_high_details, R.layout.advert_result_list_item_high_details);

	/**
	 * Resolved when the enum loads; the configured name must match a constant exactly, since
	 * valueOf is case-sensitive.
	 */
	public static final SearchResultDetailLevel DEFAULT = valueOf(PulseFactory.getLocalConfiguration().getDefaultResultDetailLevel());

	private final int galleryViewTypeId;
	private final int listViewTypeId;

	public static SearchResultDetailLevel fromNameOrDefault(String name) {
		SearchResultDetailLevel level;
		try {
			// Any failure, such as a null name or "medium" in lower case, gives DEFAULT.
			level = valueOf(name);
		} catch (Exception e) {
			level = DEFAULT;
		}
		return level;
	}

	public static SearchResultDetailLevel fromOrdinalOrDefault(int ordinal) {
		// Valid ordinals are 0 to 2; -1 or 3 gives DEFAULT.
		return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : DEFAULT;
	}

	private SearchResultDetailLevel(int galleryViewTypeId, int listViewTypeId) {
		this.galleryViewTypeId = galleryViewTypeId;
		this.listViewTypeId = listViewTypeId;
	}

	public int getViewTypeId(int columnCount) {
		// Exactly one column picks the list layout; any other count, including 0, picks the
		// gallery layout.
		return columnCount == 1 ? this.listViewTypeId : this.galleryViewTypeId;
	}
}
