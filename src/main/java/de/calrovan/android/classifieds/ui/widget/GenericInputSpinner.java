/*
 * Offers a dropdown filter for boolean and enum attributes in search, with a first entry that
 * stands for any value. Both factories build a LabelingArrayAdapter over labeled items, attach it
 * to a ClearableDropdownEditText and pass it to the private constructor, which registers this
 * control for item selection. The selected item's value becomes the single parameter value, and
 * setParameterValue selects by value. The range getters and setters are not overridden, so they
 * keep the base class's no-op and null behaviour.
 */
package de.calrovan.android.classifieds.ui.widget;

import android.content.Context;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.model.GenericAttributeDefinition;
import de.calrovan.android.classifieds.model.GenericAttributeDefinition.EnumValue;
import de.calrovan.android.classifieds.ui.OnSearchAttributeChangedListener;
import de.calrovan.android.classifieds.ui.widget.ClearableDropdownEditText.OnItemSelectedListener;
import de.calrovan.android.classifieds.ui.widget.LabelingArrayAdapter.LabeledItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GenericInputSpinner extends GenericInputControl implements
    OnItemSelectedListener<String>
{

	/**
	 * Creates a {@link GenericInputSpinner} to filter search results for
	 * generic boolean attributes.
	 *
	 * @param context current activity context
	 * @param genericAttribute {@link GenericAttributeDefinition} to display current value of
	 */
	public static GenericInputControl createForBoolean(Context context,
	    GenericAttributeDefinition genericAttribute)
	{
		// All boolean spinners share one unmodifiable item list: any, true and false.
		LabelingArrayAdapter<LabeledItem<String>, String> adapter =
		    new LabelingArrayAdapter<LabeledItem<String>, String>(
		        context, R.layout.generic_attributes_dropdown, BOOLEAN_DROPDOWN_ITEMS);

		ClearableDropdownEditText<String> input = new ClearableDropdownEditText<String>(context);
		input.setAdapter(adapter);

		return new GenericInputSpinner(context, genericAttribute, input);
	}

	/**
	 * Creates a {@link GenericInputSpinner} to filter search results for enum attributes.
	 *
	 * @param context current activity context
	 * @param genericAttribute {@link GenericAttributeDefinition} to display current value of
	 */
	public static GenericInputControl createForEnum(Context context,
	    GenericAttributeDefinition genericAttribute)
	{
		List<EnumValue> enumValues = genericAttribute.getEnumValues();

		// The extra slot is for the "any" entry, placed first so it precedes the attribute's own
		// values.
		List<LabeledItem<String>> items = new ArrayList<LabeledItem<String>>(enumValues.size() + 1);
		items.add(ENUM_DROPDOWN_ITEM_ANY);
		for (EnumValue enumValue : enumValues)
		{
			items.add(enumValue);
		}

		LabelingArrayAdapter<LabeledItem<String>, String> adapter =
		    new LabelingArrayAdapter<LabeledItem<String>, String>(
		        context, R.layout.generic_attributes_dropdown, items);

		ClearableDropdownEditText<String> input = new ClearableDropdownEditText<String>(context);
		input.setAdapter(adapter);

		return new GenericInputSpinner(context, genericAttribute, input);
	}

	/**
	 * Its label is read once, when the class is initialized, so Application.getContext() must
	 * already return a usable context by then.
	 */
	private static final LabeledItem<String> ENUM_DROPDOWN_ITEM_ANY = new LabeledItem<String>()
	{
		private final String label = Application.getContext().getString(
		    R.string.genericAttributesInput_label_enumAttributeAny);

		public String getValue()
		{
			return null;
		}

		public String getLabel()
		{
			return label;
		}
	};

	private static final List<LabeledItem<String>> BOOLEAN_DROPDOWN_ITEMS;
	static
	{
		ArrayList<LabeledItem<String>> items = new ArrayList<LabeledItem<String>>(3);
		// Unlike the enum "any" entry, these items look up their labels on every getLabel call.
		items.add(new LabeledItem<String>()
		{
			public String getValue()
			{
				return null;
			}

			public String getLabel()
			{
				return Application.getContext().getString(
				    R.string.genericAttributesInput_label_booleanAttributeAny);
			};
		});
		items.add(new LabeledItem<String>()
		{
			public String getValue()
			{
				// The strings "true" and "false" are the parameter values sent; the "any" entry
				// carries null instead.
				return "true";
			}

			public String getLabel()
			{
				return Application.getContext().getString(
				    R.string.genericAttributesInput_label_booleanAttributeTrue);
			};
		});
		items.add(new LabeledItem<String>()
		{
			public String getValue()
			{
				return "false";
			}

			public String getLabel()
			{
				return Application.getContext().getString(
				    R.string.genericAttributesInput_label_booleanAttributeFalse);
			};
		});
		BOOLEAN_DROPDOWN_ITEMS = Collections.unmodifiableList(items);
	}

	private OnSearchAttributeChangedListener onSearchAttributeChangedListener;

	private final ClearableDropdownEditText<String> input;

	private GenericInputSpinner(Context context, GenericAttributeDefinition genericAttribute,
	    ClearableDropdownEditText<String> input)
	{
		// false for returnEmptyParameterValue, so an unset or "any" selection is never turned into
		// an empty-string parameter.
		super(context, input, genericAttribute, false);

		this.input = input;

		// The hint shows the same "any" text as the enum entry when nothing is selected.
		this.input.setHint(R.string.genericAttributesInput_label_enumAttributeAny);
		this.input.setOnItemSelectedListener(this);
	}

	/**
	 * Which item was chosen is ignored; the listener is only told that something changed.
	 */
	@Override
	public void onItemSelected(LabeledItem<String> selectedItem)
	{
		onSearchAttributeChanged();
	}

	private final void onSearchAttributeChanged()
	{
		if (onSearchAttributeChangedListener != null)
		{
			// Passes false, whereas the text inputs' watcher passes true.
			onSearchAttributeChangedListener.onSearchAttributeChanged(false);
		}
	}

	@Override
	public void setOnSearchAttributeChangedListener(OnSearchAttributeChangedListener onSearchAttributeChangedListener)
	{
		this.onSearchAttributeChangedListener = onSearchAttributeChangedListener;
	}

	@Override
	protected String getParameterValue()
	{
		// The selected item's value; both "any" items carry null.
		return input.getSelectedValue();
	}

	@Override
	public void setParameterValue(String value)
	{
		input.setSelectedValue(value);
	}
}
