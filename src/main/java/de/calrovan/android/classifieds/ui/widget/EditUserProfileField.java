/*
 * The plain text form of a profile field. It inflates its own layout and binds displayField and
 * inputField, where the input is a ClearableEditText. Everything else is inherited from
 * AbstractEditUserProfileField.
 */
package de.calrovan.android.classifieds.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import de.calrovan.android.classifieds.R;

public class EditUserProfileField extends AbstractEditUserProfileField implements IEditUserProfileField {

	@SuppressLint("NewApi")
	public EditUserProfileField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public EditUserProfileField(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditUserProfileField(Context context) {
		super(context);
	}
	
	@Override
	protected void inflateAndFindViews(Context context) {
		// The layout is attached to this view, so both findViewById lookups search its newly
		// inflated children.
		LayoutInflater.from(context).inflate(R.layout.edit_user_profile_field, this, true);
		displayField = (TextView) findViewById(R.id.displayField);
		inputField = (ClearableEditText) findViewById(R.id.inputField);
	}
}
