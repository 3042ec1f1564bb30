/*
 * Offers a dropdown for filling in boolean and enum attribute values when an advert is created,
 * without any "any" entry. Boolean inputs start on "false" and cannot be cleared; enum inputs list
 * exactly the attribute's values. The selected item's value becomes the single parameter value,
 * and setParameterValue selects by value. Each selection notifies the registered listener with
 * false.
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

public class GenericInputSpinnerCreateAdvert extends GenericInputControl implements
    OnItemSelectedListener<String>
{

	/**
	 * Creates a {@link GenericInputSpinnerCreateAdvert}.
	 */
	public static GenericInputControl createForBoolean(Context context,
	    GenericAttributeDefinition genericAttribute)
	{
		LabelingArrayAdapter<LabeledItem<String>, String> adapter =
		    new LabelingArrayAdapter<LabeledItem<String>, String>(
		        context, R.layout.generic_attributes_dropdown, BOOLEAN_DROPDOWN_ITEMS);

		ClearableDropdownEditText<String> input = new ClearableDropdownEditText<String>(context);
		input.setAdapter(adapter);
		// default to "false" and don't allow the value to be cleared
		input.setSelectedValue("false");
		input.setClearable(false);

		// The constructor registers this control as item listener only afterwards, so selecting
		// the default sends no change notification from it.
		return new GenericInputSpinnerCreateAdvert(context, genericAttribute, input);
	}

	public static GenericInputControl createForEnum(Context context,
	    GenericAttributeDefinition genericAttribute)
	{
		List<EnumValue> enumValues = genericAttribute.getEnumValues();

		// The enum values go into the list directly, with no leading "any" entry, since EnumValue
		// items serve as LabeledItem<String>.
		List<LabeledItem<String>> items = new ArrayList<LabeledItem<String>>(enumValues);
		LabelingArrayAdapter<LabeledItem<String>, String> adapter =
		    new LabelingArrayAdapter<LabeledItem<String>, String>(
		        context, R.layout.generic_attributes_dropdown, items);

		ClearableDropdownEditText<String> input = new ClearableDropdownEditText<String>(context);
		input.setAdapter(adapter);

		return new GenericInputSpinnerCreateAdvert(context, genericAttribute, input);
	}

	private static final List<LabeledItem<String>> BOOLEAN_DROPDOWN_ITEMS;
	static
	{
		// Two entries only: the search spinner's null-valued "any" entry is left out, so every
		// entry has a value.
		ArrayList<LabeledItem<String>> items = new ArrayList<LabeledItem<String>>(2);
		items.add(new LabeledItem<String>()
		{
			public String getValue()
			{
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

	private GenericInputSpinnerCreateAdvert(Context context,
	    GenericAttributeDefinition genericAttribute, ClearableDropdownEditText<String> input)
	{
		// true for returnEmptyParameterValue, so the parent still builds a parameter for the
		// attribute when nothing is selected.
		super(context, input, genericAttribute, true);

		this.input = input;

		// The attribute's label is the hint, shown as a prefix of the chosen value, instead of an
		// "any" text.
		this.input.setHint(genericAttribute.getLabel());
		this.input.setShowHintAsPrefix();
		this.input.setOnItemSelectedListener(this);
	}

	@Override
	public void onItemSelected(LabeledItem<String> selectedItem)
	{
		// Which item was chosen is ignored; the listener is only told that something changed.
		onSearchAttributeChanged();
	}

	private final void onSearchAttributeChanged()
	{
		if (onSearchAttributeChangedListener != null)
		{
			// Passes false, as the search spinner does.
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
		// With no selection this feeds the parent's empty-value handling, which here still yields
		// a parameter.
		return input.getSelectedValue();
	}

	@Override
	public void setParameterValue(String value)
	{
		input.setSelectedValue(value);
	}
}
