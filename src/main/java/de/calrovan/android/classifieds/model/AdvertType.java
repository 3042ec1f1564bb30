package de.calrovan.android.classifieds.model;

import de.calrovan.android.classifieds.ui.widget.LabelingArrayAdapter;

import java.io.Serializable;

/**
 * Represents the type of an {@link Advert}
 */
public class AdvertType implements LabelingArrayAdapter.LabeledItem<AdvertType>, Serializable {
	private static final long serialVersionUID = -5581447529024941526L;

	/**
	 * internal name value
	 */
	private final String name;
	/**
	 * internal code value
	 */
	private final String codeValue;
	/**
	 * user-visible label value
	 */
	private final String label;

	/**
	 * flag whether insertion of advert of that type is currently allowed by the
	 * backend
	 */
	private final boolean insertionAllowed;
	/**
	 * flag whether this type is hidden from users
	 */
	private final boolean hidden;

	public AdvertType(String name, String codeValue, String label,
			boolean insertionAllowed, boolean hidden) {
		this.name = name;
		this.codeValue = codeValue;
		this.label = label;
		this.insertionAllowed = insertionAllowed;
		this.hidden = hidden;
	}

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

	/**
	 * The type itself is the value handed to the adapter.
	 */
	@Override
	public AdvertType getValue() {
		return this;
	}

	public boolean isInsertionAllowed() {
		return insertionAllowed;
	}

	public boolean isHidden() {
		return hidden;
	}

	/**
	 * Hash and equality use only name, so types with the same name but different label or flags
	 * are equal. Keep both methods in step.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = (prime * result) + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = true;
		if (this != obj) {
			if (obj == null) {
				result = false;
			} else if (getClass() != obj.getClass()) {
				result = false;
			} else {
				AdvertType other = (AdvertType) obj;
				if (name == null) {
					if (other.name != null) {
						result = false;
					}
				} else if (!name.equals(other.name)) {
					result = false;
				}
			}
		}
		return result;
	}
}
