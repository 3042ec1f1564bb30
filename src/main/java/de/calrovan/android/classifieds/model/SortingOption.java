/*
 * Immutable description of one sort choice: an id, a display label, the parameter value for that
 * sort and whether it is the active one.
 */
package de.calrovan.android.classifieds.model;

import de.calrovan.android.classifieds.utils.Assert;

/**
 * POJO that describes a possible sorting option and if it's currently active
 */
public class SortingOption {
	
	private final String id;
	private final String label;
	private final String paramValue;
	private final boolean isCurrentSorting;
	
	public SortingOption(final String id, final String label, final String paramValue, final boolean isCurrentSorting) {
		// paramValue is the only argument passed to the not-null assertion, and this happens
		// before any field is set; id and label are stored without a check.
		Assert.assertNotNull(paramValue, "SortingOption param value must not be null");
		this.id = id;
		this.label = label;
		this.paramValue = paramValue;
		this.isCurrentSorting = isCurrentSorting;
	}

	public final String getId() {
		return id;
	}
	
	public final String getLabel() {
		return label;
	}

	public final String getParamValue() {
		return paramValue;
	}

	public final boolean isCurrentSorting() {
		return isCurrentSorting;
	}

	/**
	 * Includes all four fields, e.g. SortingOption [id=1, label=Price, paramValue=price_asc,
	 * isCurrentSorting=true].
	 */
	@Override
	public String toString() {
		return "SortingOption [id=" + id + ", label=" + label
				+ ", paramValue=" + paramValue + ", isCurrentSorting="
				+ isCurrentSorting + "]";
	}
	
	
}
