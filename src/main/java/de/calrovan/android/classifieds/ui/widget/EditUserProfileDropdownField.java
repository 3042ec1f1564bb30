/*
 * A profile field whose input is a ClearableDropdownEditText. setAdapter and setSelectedValue pass
 * the list of labelled values and the current selection straight to that input. Both casts depend
 * on inputField being the dropdown that inflateAndFindViews binds from this field's layout.
 */
package de.calrovan.android.classifieds.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import de.calrovan.android.classifieds.R;

import java.io.Serializable;

/**
 * Profile field with a dropdown input.
 * 
 */
public class EditUserProfileDropdownField<T extends Serializable> extends AbstractEditUserProfileField implements IEditUserProfileField {

	@SuppressLint("NewApi")
	public EditUserProfileDropdownField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public EditUserProfileDropdownField(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void inflateAndFindViews(Context context) {
		// Inflating with attachToRoot set to true adds the layout's views under this view, so
		// findViewById can then find the display view and the input by their ids.
		LayoutInflater.from(context).inflate(R.layout.edit_user_profile_dropdown_field, this, true);
		displayField = (TextView) findViewById(R.id.displayField);
		inputField = (ClearableDropdownEditText) findViewById(R.id.inputField);
	}

	public EditUserProfileDropdownField(Context context) {
		super(context);
	}

	public void setAdapter(LabelingArrayAdapter<LabelingArrayAdapter.LabeledItem<T>, T> adapter) {
		((ClearableDropdownEditText) inputField).setAdapter(adapter);
	}

	public void setSelectedValue(T value) {
		((ClearableDropdownEditText) inputField).setSelectedValue(value);
	}

}
