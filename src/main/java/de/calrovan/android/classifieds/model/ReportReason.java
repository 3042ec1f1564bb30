package de.calrovan.android.classifieds.model;

/**
 * Container class for POJO report reason
 */
public class ReportReason {
	
	private final String parameterValue;
	private final String label;

	/**
	 * parameterValue is the value sent as the report option, while label is what the user sees.
	 * Neither is checked for null.
	 */
	public ReportReason(final String parameterValue, final String label) {
		this.parameterValue = parameterValue;
		this.label = label;
	}

	/**
	 * This value is used as parameter option reference
	 */
	public String getParameterValue() {
		return parameterValue;
	}

	/**
	 * This value will function as visible label for a particular report reason
	 */
	public String getLabel() {
		return label;
	}
	
}
