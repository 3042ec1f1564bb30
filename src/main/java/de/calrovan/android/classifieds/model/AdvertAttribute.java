/*
 * Serializable, immutable advert attribute made of five strings set once in the constructor:
 * parameter name and value, display name and value, and a link.
 */
package de.calrovan.android.classifieds.model;

import java.io.Serializable;

/**
 * Attributes transmitted with {@link Advert} instances
 */
public class AdvertAttribute implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized instances readable as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = -2744501711532296070L;

	private final String paramName;

	private final String paramValue;

	private final String name;

	private final String value;

	private final String link;

	public AdvertAttribute(String paramName, String paramValue, String name,
			String value, String link) {
		this.paramName = paramName;
		this.paramValue = paramValue;
		this.name = name;
		this.value = value;
		this.link = link;
	}

	public String getParamName() {
		return paramName;
	}

	public final String getParamValue() {
		return paramValue;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getLink() {
		return link;
	}
}
