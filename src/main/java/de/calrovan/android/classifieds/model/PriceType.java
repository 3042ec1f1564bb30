package de.calrovan.android.classifieds.model;

import de.calrovan.android.classifieds.ui.widget.LabelingArrayAdapter;

import java.io.Serializable;

/**
 * A price type - a simple read-only bean.
 */
public class PriceType implements LabelingArrayAdapter.LabeledItem<PriceType>, Serializable {

	/**
	 * Enum constant determines whether the associated price type requires an associated price value.
	 */
	public static enum ValueRequirement {
		REQUIRED, OPTIONAL, INAPPLICABLE;
	}

	/**
	 * Serial version identifier
	 */
	private static final long serialVersionUID = 1492499517768174695L;

	/** The identifying name of the price type. */
	private final String name;

	private final String codeValue;

	private final String label;

	private final String valueTemplate;

	private final ValueRequirement valueRequirement;

	/**
	 * Constructs a new object instance.
	 *
	 * @param pName the name of the price type
	 * @param pCodeValue the code value of the price type
	 * @param pLabel the label for the price type
	 * @param pValueRequirement if a value is allowed, optional or required to follow the price type
	 * @param pValueTemplate defines an additional template <code>for</code> the price value like
	 * "%price% Euro" which satisfies a label like "VB" to create the combined label "310 Euro VB"; may
	 * be <code>null</code> <code>if</code> the label tells the complete purpose <code>g.e.</code> "Zu
	 * verschenken"
	 */
	public PriceType(
			final String pName,
			final String pCodeValue,
			final String pLabel,
			final String pValueTemplate,
			final ValueRequirement pValueRequirement) {
		name = pName;
		codeValue = pCodeValue;
		label = pLabel;
		valueTemplate = pValueTemplate;
		valueRequirement = pValueRequirement;
	}

	/**
	 * Returns the name of a price type.
	 *
	 * @return the identifying name of a price type
	 */
	public String getName() {
		return name;
	}

	public String getCodeValue() {
		return codeValue;
	}

	@Override
	public String getLabel() {
		return label;
	}

	public String getValueTemplate() {
		return valueTemplate;
	}

	/**
	 * Returns the combined label <code>of</code> that price type which was constructed from the value
	 * template and a given price value. If {@link #valueTemplate} is <code>null</code>, <code>{@link
	 * #label}</code> is returned instead of an actual construction.
	 *
	 * @param pPriceValue the price value which replaces "%price%" in the value template
	 */
	public final String getCombinedLabel(final String pPriceValue) {
		// Replaces every "%price%". Trim strips the space left by an empty price. With a template
		// set, a null price value throws.
		return (valueTemplate == null) ? label : valueTemplate.replace("%price%", pPriceValue).trim();
	}

	public ValueRequirement getValueRequirement() {
		return valueRequirement;
	}

	@Override
	public PriceType getValue() {
		return this;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hash and equality use only the name. Types with the same name but different code value,
		// label or template are equal.
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object pObj) {
		if (this == pObj) {
			return true;
		}
		if (pObj == null) {
			return false;
		}
		if (getClass() != pObj.getClass()) {
			return false;
		}
		final PriceType other = (PriceType) pObj;
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		return true;
	}

}
