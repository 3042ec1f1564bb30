/*
 * Immutable search parameter that pairs a request parameter name and value with a readable label
 * for each. Code outside this package creates instances only through withParameterAndLabels.
 */
package de.calrovan.android.classifieds.model;

import java.io.Serializable;

public final class SearchCriterion implements Serializable  {
	
	private static final long serialVersionUID = 1399156610425268047L;
	
	private final String paramName;
	private final String paramValue;
	
	private final String nameLabel;
	private final String valueLabel;
	
	public static SearchCriterion withParameterAndLabels(final String parameter, final String value, final String labelName, final String labelValue) {
		return new SearchCriterion(parameter, value, labelName, labelValue);
	}
	
	/**
	 * Package-private, so outside code must use the static factory; no argument is checked, so any
	 * of the four fields may be null.
	 */
	SearchCriterion(final String paramName, final String paramValue, final String nameLabel, final String valueLabel) {
		this.paramName = paramName;
		this.paramValue = paramValue;
		this.nameLabel = nameLabel;
		this.valueLabel = valueLabel;
	}

	public final String getParamName() {
		return paramName;
	}

	public final String getParamValue() {
		return paramValue;
	}

	public final String getNameLabel() {
		return nameLabel;
	}

	public final String getValueLabel() {
		return valueLabel;
	}

	/**
	 * Shows only the name and value and leaves out both labels, e.g. paramName "price" and
	 * paramValue "100" give "SearchCriterion [price=100]".
	 */
	@Override
	public String toString() {
		return "SearchCriterion [" + paramName + "=" + paramValue + "]";
	}
	
	
}
