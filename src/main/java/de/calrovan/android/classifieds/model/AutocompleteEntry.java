/*
 * Autocomplete suggestion whose match index is clamped into the name's bounds.
 */
package de.calrovan.android.classifieds.model;

import de.calrovan.android.classifieds.utils.Assert;

public class AutocompleteEntry {
	private final String name;
	private final int matchIndex;
	private final GeoObject geoObject;
	
	/**
	 * Returns null for an empty name. Otherwise it clamps matchIndex to the range 0 to
	 * name.length(). For example, with a six-character name, -3 becomes 0 and 12 becomes 6.
	 */
	public final static AutocompleteEntry createOrNull(String name, int matchIndex, GeoObject geoObject) {
		AutocompleteEntry autocompleteEntry;
		if(Assert.isEmpty(name)) {
			autocompleteEntry = null;
		} else {
			if(matchIndex < 0) {
				matchIndex = 0;
			}
			if(matchIndex > name.length()) {
				matchIndex = name.length();
			}
			
			autocompleteEntry = new AutocompleteEntry(name, matchIndex, geoObject);
		}
		return autocompleteEntry;
	}
	
	/**
	 * Private so that only the validating factory can create instances.
	 */
	private AutocompleteEntry(String name, int matchIndex, GeoObject geoObject) {
		this.name = name;
		this.matchIndex = matchIndex;
		this.geoObject = geoObject;
	}
	
	public final String getName() {
		return name;
	}
	
	public final int getMatchIndex() {
		return matchIndex;
	}

	public GeoObject getGeoObject() {
		return geoObject;
	}
}
