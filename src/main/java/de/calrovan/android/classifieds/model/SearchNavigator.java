package de.calrovan.android.classifieds.model;

import java.util.List;

/**
 * A labelled group of search modifiers that narrow a search result, for example by category.
 */
public class SearchNavigator {

	private String id;
	private String label;
	private List<SearchModifier> modifiers;

	public void setId(final String id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(final String label) {
		this.label = label;
	}

	public List<SearchModifier> getModifiers() {
		return modifiers;
	}

	public void setModifiers(final List<SearchModifier> modifiers) {
		this.modifiers = modifiers;
	}

}
