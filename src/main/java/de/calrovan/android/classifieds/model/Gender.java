/*
 * Two genders, each loading a display label and a salutation label from string resources in its
 * constructor. Because the constants are built when the enum class initializes,
 * Application.getContext() must already work before Gender is first touched. The enum also
 * converts to a one-letter code and back from a constant name or a salutation label.
 */
package de.calrovan.android.classifieds.model;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.utils.Assert;

import java.util.Locale;

public enum Gender {

	MALE(R.string.male_label, R.string.male_salutationLabel),
	FEMALE(R.string.female_label, R.string.female_salutationLabel);

	private final String label;
	private final String salutationLabel;

	private Gender(int labelId, int salutationLabelId) {
		label = Application.getContext().getString(labelId);
		salutationLabel = Application.getContext().getString(salutationLabelId);
	}

	/**
	 * Lower-cases the first letter of the constant name, so MALE gives "m" and FEMALE gives "f".
	 * Locale.US keeps the casing independent of the device locale.
	 */
	public String toCodeValue() {
		return name().substring(0, 1).toLowerCase(Locale.US);
	}

	/**
	 * Upper-cases the input with a fixed locale and resolves it by constant name, so "female"
	 * gives FEMALE. Input that Assert.isEmpty rejects, or a name matching no constant, gives null.
	 */
	public static Gender fromCodeValueOrNull(String codeValue) {
		Gender gender = null;
		if(false == Assert.isEmpty(codeValue)) {
			try {
				gender = Gender.valueOf(codeValue.toUpperCase(Locale.US));
			} catch(IllegalArgumentException ex) {
				// noop
			}
		}
		return gender;
	}

	/**
	 * Compares exactly and case-sensitively against the loaded labels. A null or any other text
	 * gives null.
	 */
	public static Gender fromSalutationLabelOrNull(String salutationLabel) {
		return MALE.getSalutationLabel().equals(salutationLabel) ? MALE : (FEMALE
				.getSalutationLabel().equals(salutationLabel) ? FEMALE : null);
	}

	public String getLabel() {
		return label;
	}

	public String getSalutationLabel() {
		return salutationLabel;
	}

}
