/*
 * Serializable bean describing one generic attribute: its parameter name, optional lower and upper
 * bound parameter names, a display label, a value type, an inclusive integer range and, for enums,
 * a list of label and value choices. Type names are parsed leniently, and any name that fails to
 * parse becomes STRING. The range, the enum values and the type are set independently, so readers
 * should consult the type before using either of the other two.
 */
package de.calrovan.android.classifieds.model;

import de.calrovan.android.classifieds.ui.widget.LabelingArrayAdapter;
import de.calrovan.android.classifieds.utils.Assert;

import java.io.Serializable;
import java.util.List;

public class GenericAttributeDefinition implements Serializable {

	private static final long serialVersionUID = -7345293681260059776L;

	private String paramName;

	// optional as only attributes of type int can have min and max values
	private String gtParamName;

	// optional as only attributes of type int can have min and max values
	private String ltParamName;

	private String label;

	private Type type;

	private IntegerConstraints integerConstraints;

	// only filled when type is enum
	private List<EnumValue> enumValues;

	public final String getParamName() {
		return paramName;
	}

	public final void setParamName(String paramName) {
		this.paramName = paramName;
	}

	public final String getGtParamName() {
		return gtParamName;
	}

	public final void setGtParamName(String gtParamName) {
		this.gtParamName = gtParamName;
	}

	public final String getLtParamName() {
		return ltParamName;
	}

	public final void setLtParamName(String ltParamName) {
		this.ltParamName = ltParamName;
	}

	/**
	 * Requires both bound names. A definition with only the lt or only the gt name reports no
	 * range parameters.
	 */
	public boolean hasRangeParams() {
		return Assert.isAllNotEmpty(ltParamName, gtParamName);
	}

	public final String getLabel() {
		return label;
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	public final Type getType() {
		return type;
	}

	public final void setType(Type type) {
		this.type = type;
	}

	public final IntegerConstraints getIntegerConstraints() {
		return integerConstraints;
	}

	public final void setIntegerConstraints(IntegerConstraints integerConstraints) {
		this.integerConstraints = integerConstraints;
	}

	public final List<EnumValue> getEnumValues() {
		return enumValues;
	}

	public final void setEnumValues(List<EnumValue> enumValues) {
		this.enumValues = enumValues;
	}

	/**
	 * Immutable pair of bounds, both inclusive, given together at construction.
	 */
	public static class IntegerConstraints implements Serializable {

		private static final long serialVersionUID = 7021303625829874387L;

		/**
		 * included in accepted values
		 */
		private final int minValue;

		/**
		 * included in accepted values
		 */
		private final int maxValue;

		/**
		 * @param minValue
		 *            the minValue to set
		 * @param maxValue
		 *            the maxValue to set
		 */
		public IntegerConstraints(int minValue, int maxValue) {
			this.minValue = minValue;
			this.maxValue = maxValue;
		}

		/**
		 * @return the minValue
		 */
		public int minValue() {
			return minValue;
		}

		/**
		 * @return the maxValue
		 */
		public final int maxValue() {
			return maxValue;
		}

		/**
		 * With min 1 and max 10, the values 1 and 10 pass while 0 and 11 fail. If min exceeds max,
		 * every value fails.
		 */
		public boolean isInRange(int value) {
			return (value >= minValue && value <= maxValue);
		}

	}

	/**
	 * One choice of an enum attribute. getLabel and toString both return the label, so views that
	 * print the object show it, while getValue returns paramValue.
	 */
	public static class EnumValue implements LabelingArrayAdapter.LabeledItem<String>, Serializable {

		private static final long serialVersionUID = 5334964567796957097L;

		private final String label;
		private final String paramValue;

		public EnumValue(String label, String paramValue) {
			this.label = label;
			this.paramValue = paramValue;
		}

		@Override
		public String toString() {
			return label;
		}

		@Override
		public String getValue() {
			return paramValue;
		}

		@Override
		public String getLabel() {
			return label;
		}

	}

	public enum Type {

		STRING, INTEGER, FLOAT, BOOLEAN, DATE, DATETIME, TIME, ENUM;

		/**
		 * Lookup is by exact constant name. Null, unknown or differently cased names such as
		 * "integer" all become STRING instead of throwing.
		 */
		public static Type valueOfSafe(String type) {
			Type t;
			try {
				t = Type.valueOf(type);
			} catch(Exception ex) {
				// invalid type -> treat it as string
				t = Type.STRING;
			}
			return t;
		}

	}

}
