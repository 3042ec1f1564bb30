package de.calrovan.android.classifieds.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import de.calrovan.android.classifieds.R;

/**
 * A dialog which can be used to ask the user for a range between two limit numbers which are selectable from a number chooser like the {@link android.widget.NumberPicker} of
 * Honeycomb.
 * 
 * @see {@link android.app.DatePickerDialog}
 * 
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class NumberRangePickerDialogForApi11 extends AlertDialog implements DialogInterface.OnClickListener {

	private static final String STATE_INITIAL_MIN_NUMBER = "initialMinNumber";
	private static final String STATE_INITIAL_MAX_NUMBER = "initialMaxNumber";
	private static final String STATE_MIN_NUMBER = "minNumber";
	private static final String STATE_MAX_NUMBER = "maxNumber";

	/**
	 * Kept so the title can be applied again after the base class restores its state.
	 */
	private final String title;

	private final OnRangePickedListener callback;

	private final NumberPicker minNumberPicker;
	private final NumberPicker maxNumberPicker;

	/**
	 * Creates a new {@link NumberRangePickerDialogForApi11}.
	 * 
	 * @param context
	 *            The {@link Context} from which the dialog will obtain its theme.
	 * @param title
	 *            The dialog's title to show at its top.
	 * @param minNumber
	 *            The first limit number for the range.
	 * @param maxNumber
	 *            The second limit number for the range.
	 * @param initialMinNumber
	 *            The initial number to show in the range's first NumberPicker.
	 * @param initialMaxNumber
	 *            The initial number to show in the range's second NumberPicker.
	 * @param callback
	 *            (SAM) Interface to notify when the dialog was closed, to transport the picked range.
	 */
	public NumberRangePickerDialogForApi11(Context context, String title, int minNumber, int maxNumber, int initialMinNumber, int initialMaxNumber,
			OnRangePickedListener callback) {
		super(context);

		this.title = title;
		this.callback = callback;

		setIcon(0);
		setTitle(title);

		final Context themeContext = getContext();
		setButton(AlertDialog.BUTTON_POSITIVE, themeContext.getText(R.string.numberPickerDialog_label_done), this);

		final LayoutInflater inflater = (LayoutInflater) themeContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.number_range_picker_dialog_api11, null);
		setView(view);

		minNumberPicker = (NumberPicker) view.findViewById(R.id.numberPickerDialog_minNumberPicker);
		// Bounds are set before the value because NumberPicker adjusts values outside its current
		// bounds into range.
		minNumberPicker.setMinValue(minNumber);
		minNumberPicker.setMaxValue(maxNumber);
		minNumberPicker.setValue(initialMinNumber);

		maxNumberPicker = (NumberPicker) view.findViewById(R.id.numberPickerDialog_maxNumberPicker);
		// Both pickers share the same bounds and nothing ties one to the other, so the reported
		// minimum can exceed the maximum.
		maxNumberPicker.setMinValue(minNumber);
		maxNumberPicker.setMaxValue(maxNumber);
		maxNumberPicker.setValue(initialMaxNumber);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		tryNotifyNumberSet();
	}

	private final void tryNotifyNumberSet() {
		if (callback != null) {
			// Clearing focus makes NumberPicker commit a number still being typed in its text
			// field, so getValue below sees it.
			minNumberPicker.clearFocus();
			maxNumberPicker.clearFocus();
			callback.onRangePicked(minNumberPicker.getValue(), maxNumberPicker.getValue());
		}
	}

	@Override
	protected void onStop() {
		// Also reached after the button click dismisses the dialog, so the listener may be called
		// twice with the same pair.
		tryNotifyNumberSet();
		super.onStop();
	}

	@Override
	public Bundle onSaveInstanceState() {
		final Bundle state = super.onSaveInstanceState();
		// The INITIAL keys hold the current selections; the MIN and MAX keys hold the bounds, read
		// from the first picker only.
		state.putInt(STATE_INITIAL_MIN_NUMBER, minNumberPicker.getValue());
		state.putInt(STATE_INITIAL_MAX_NUMBER, maxNumberPicker.getValue());
		state.putInt(STATE_MIN_NUMBER, minNumberPicker.getMinValue());
		state.putInt(STATE_MAX_NUMBER, minNumberPicker.getMaxValue());

		return state;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Reapplies the title after the base restore.
		setTitle(title);

		// Each value is applied while the constructor's bounds are still in place; the saved
		// bounds are applied only afterwards.
		minNumberPicker.setValue(savedInstanceState.getInt(STATE_INITIAL_MIN_NUMBER));
		minNumberPicker.setMinValue(savedInstanceState.getInt(STATE_MIN_NUMBER));
		minNumberPicker.setMaxValue(savedInstanceState.getInt(STATE_MAX_NUMBER));

		maxNumberPicker.setValue(savedInstanceState.getInt(STATE_INITIAL_MAX_NUMBER));
		maxNumberPicker.setMinValue(savedInstanceState.getInt(STATE_MIN_NUMBER));
		maxNumberPicker.setMaxValue(savedInstanceState.getInt(STATE_MAX_NUMBER));
	}

	/**
	 * Interface to be notified when the dialog got closed and the picked range must be transported.
	 * 
	 */
	public static interface OnRangePickedListener {

		/**
		 * Notifies the receiver about a picked number range.
		 * 
		 * @param minNumber
		 *            The lower number entered.
		 * @param maxNumber
		 *            The bigger number entered.
		 */
		public void onRangePicked(int minNumber, int maxNumber);

	}
}
