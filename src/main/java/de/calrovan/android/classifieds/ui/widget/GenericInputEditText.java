package de.calrovan.android.classifieds.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.model.GenericAttributeDefinition;
import de.calrovan.android.classifieds.ui.OnSearchAttributeChangedListener;
import de.calrovan.android.classifieds.utils.Assert;

/**
 * Text-based generic input, also the base for dialog-chosen values. Range bounds are kept as
 * strings beside the typed text.
 */
public class GenericInputEditText extends GenericInputControl implements
    ClearableEditText.OnClearTextListener
{
	/**
	 * Creates a {@link GenericInputEditText} to be used in the filter/search dialog for
	 * generic text attributes.
	 *
	 * @param context current activity context
	 * @param genericAttribute {@link GenericAttributeDefinition} to display current value of
	 * @param showLabelAsHint if true the attributes label is shown as a hint, as the prefix of
	 *           the actual value or empty if there is no value
	 * @param returnEmptyParameterValue if true, the empty String "" is returned as the value in
	 *           {@link de.calrovan.android.classifieds.ui.widget.GenericInputControl.Parameter} when
	 *           the input is empty
	 */
	public static GenericInputControl createForText(Context context,
	    GenericAttributeDefinition genericAttribute, boolean showLabelAsHint, boolean returnEmptyParameterValue)
	{
		ClearableEditText input = new ClearableEditText(context);
		// Free text input with the keyboard.
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		return new GenericInputEditText(context, input, genericAttribute, showLabelAsHint, returnEmptyParameterValue);
	}

	/**
	 * Creates a {@link GenericInputEditText} to be used in the filter/search dialog for
	 * generic number attributes without bounded values (min/max).
	 *
	 * @param context current activity context
	 * @param genericAttribute {@link GenericAttributeDefinition} to display current value of
	 * @param showLabelAsHint if true the attributes label is shown as a hint, as the prefix of
	 *           the actual value or empty if there is no value
	 * @param returnEmptyParameterValue if true, the empty String "" is returned as the value in
	 *           {@link de.calrovan.android.classifieds.ui.widget.GenericInputControl.Parameter} when
	 *           the input is empty
	 */
	public static GenericInputControl createForUnboundedNumber(Context context,
	    GenericAttributeDefinition genericAttribute, boolean showLabelAsHint, boolean returnEmptyParameterValue)
	{
		ClearableEditText input = new ClearableEditText(context);
		// Digits-only keyboard; no min/max bounds are applied.
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		return new GenericInputEditText(context, input, genericAttribute, showLabelAsHint, returnEmptyParameterValue);
	}

	/**
	 * Creates a {@link GenericInputEditText} to be used in the filter/search dialog for
	 * generic attributes whose value is not typed in but chosen in a dialog.
	 * The input only shows the current value and is clickable but not editable.
	 * Date and time attributes are not supported, use {@link GenericDateInputEditText} for them.
	 *
	 * @param context current activity context
	 * @param genericAttribute {@link GenericAttributeDefinition} to display current value of
	 * @param showLabelAsHint if true the attributes label is shown as a hint, as the prefix of
	 *           the actual value or empty if there is no value
	 * @param returnEmptyParameterValue if true, the empty String "" is returned as the value in
	 *           {@link de.calrovan.android.classifieds.ui.widget.GenericInputControl.Parameter} when
	 *           the input is empty
	 */
	public static GenericInputControl createForDialog(Context context,
	    GenericAttributeDefinition genericAttribute, boolean showLabelAsHint, boolean returnEmptyParameterValue)
	{
		// No default branch: every non-date type falls through and builds a read-only input.
		switch (genericAttribute.getType())
		{
			case DATE:
			case TIME:
			case DATETIME:
				throw new IllegalArgumentException(GenericInputEditText.class.getSimpleName()
				    + " cannot be used for DateTime attributes, use "
				    + GenericDateInputEditText.class.getSimpleName() + " instead.");
		}

		ClearableEditText input = new ClearableEditText(context);
		// No keyboard; the value is expected to be set through setParameterValue after a click.
		input.setInputType(InputType.TYPE_NULL);
		input.setClickable(true);
		input.setFocusableInTouchMode(false);

		return new GenericInputEditText(context, input, genericAttribute, showLabelAsHint, returnEmptyParameterValue);
	}

	final protected ClearableEditText input;

	private OnSearchAttributeChangedListener onSearchAttributeChangedListener;

	/**
	 * Raw bound strings, set only through the two-argument setParameterValue and cleared by
	 * onClearText.
	 */
	private String gtValue;

	private String ltValue;

	protected GenericInputEditText(Context context, ClearableEditText input,
			GenericAttributeDefinition genericAttribute, boolean showLabelAsHint,
			boolean returnEmptyParameterValue)
	{
		super(context, input, genericAttribute, returnEmptyParameterValue);

		this.input = input;

		// With the label as hint, the hint also prefixes the shown value.
		if (showLabelAsHint)
		{
			this.input.setHint(genericAttribute.getLabel());
			this.input.setShowHintAsPrefix();
		}
		else
		{
			// Without a label, the empty field reads as "any value".
			this.input.setHint(R.string.genericAttributesInput_label_anyValue);
		}

		// Long text is cut at the start, so the end of a value or range stays visible.
		this.input.setEllipsize(TextUtils.TruncateAt.START);
		this.input.setSingleLine(true);

		this.input.setOnClearTextListener(this);

		this.input.addTextChangedListener(new TextWatcher()
		{
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void afterTextChanged(Editable s)
			{
				if (onSearchAttributeChangedListener != null)
				{
					// Every text change, including programmatic setText calls, notifies with true.
					// The spinners pass false.
					onSearchAttributeChangedListener.onSearchAttributeChanged(true);
				}
			}
		});
	}

	@Override
	public void setOnSearchAttributeChangedListener(OnSearchAttributeChangedListener onSearchAttributeChangedListener)
	{
		this.onSearchAttributeChangedListener = onSearchAttributeChangedListener;
	}

	@Override
	public void onClearText(View v)
	{
		// Only the bounds are reset here; subclasses also clear their own state.
		this.gtValue = null;
		this.ltValue = null;
	}

	@Override
	protected String getParameterValue()
	{
		String inputString = null;

		Editable inputText = input.getText();
		if (inputText != null)
		{
			inputString = inputText.toString();
			// Empty text counts as no value, so getParameter drops it or sends "" as configured.
			if (Assert.isEmpty(inputString))
			{
				inputString = null;
			}
		}

		return inputString;
	}

	@Override
	public void setParameterValue(String value)
	{
		// Sets the shown text directly; the bounds are not changed.
		input.setText(value);
	}

	@Override
	protected String getLtParameterValue()
	{
		return ltValue;
	}

	@Override
	protected String getGtParameterValue()
	{
		return gtValue;
	}

	@Override
	public void setParameterValue(String gtValue, String ltValue)
	{
		this.gtValue = gtValue;
		this.ltValue = ltValue;

		// The bounds are stored before the text is set, so getters see them even if both are
		// empty.
		if (Assert.isAllEmpty(gtValue, ltValue))
		{
			input.setText(null);
		}
		else if (Assert.isAllNotEmpty(gtValue, ltValue))
		{
			// Same layout as the date range: "gt – lt", "≥ gt" or "≤ lt".
			input.setText(gtValue + " " + '\u2013' + " " + ltValue);
		}
		else if (Assert.isNotEmpty(gtValue))
		{
			input.setText(" " + '\u2265' + " " + gtValue);
		}
		else if (Assert.isNotEmpty(ltValue))
		{
			input.setText(" " + '\u2264' + " " + ltValue);
		}
	}

}
