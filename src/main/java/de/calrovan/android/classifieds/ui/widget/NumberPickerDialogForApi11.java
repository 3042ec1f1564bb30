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
 * TargetApi only silences lint. Callers must check that the device runs API 11 or higher, where
 * NumberPicker exists.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class NumberPickerDialogForApi11 extends AlertDialog implements DialogInterface.OnClickListener {

	private static final String NUMBER = "number";

	/**
	 * The callback used to report the picked number (on clicking the 'done' button or when the dialog stops).
	 */
	public interface OnNumberPickedListener {

		/**
		 * @param number
		 *            The selected number.
		 */
		public void onNumberPicked(int number);
	}

	private final NumberPicker numberPicker;
	private final OnNumberPickedListener callback;

	/**
	 * @param context
	 *            Parent.
	 * @param title
	 * @param callback
	 *            Callback to be invoked when the number is picked, or {@code null} if there is no such callback.
	 * @param minNumber
	 * @param maxNumber
	 * @param number
	 *            The initially selected number.
	 */
	public NumberPickerDialogForApi11(Context context, String title, int minNumber, int maxNumber, int number,
	        OnNumberPickedListener callback) {
		super(context);
		// May be null, in which case no number is ever reported.
		this.callback = callback;

		this.setIcon(0);
		this.setTitle(title);

		final Context themeContext = getContext();
		setButton(BUTTON_POSITIVE, themeContext.getText(R.string.numberPickerDialog_label_done), this);
		LayoutInflater inflater = (LayoutInflater) themeContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.number_picker_dialog_api11, null);
		setView(view);

		numberPicker = (NumberPicker) view.findViewById(R.id.numberPickerDialog_numberPicker);
		numberPicker.setMinValue(minNumber);
		numberPicker.setMaxValue(maxNumber);
		// Min and max are set first, so the initial value is applied against the new range.
		numberPicker.setValue(number);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// `which` is ignored because the dialog has only the done button.
		tryNotifyNumberSet();
	}

	public void updateNumber(int number) {
		numberPicker.setValue(number);
	}

	private final void tryNotifyNumberSet() {
		if (callback != null) {
			// Clearing focus commits a number typed into the picker's text field before the value
			// is read.
			numberPicker.clearFocus();
			callback.onNumberPicked(numberPicker.getValue());
		}
	}

	@Override
	protected void onStop() {
		// Also fires after a done click, since the dialog then stops. The callback may get the
		// same number twice and must tolerate that.
		tryNotifyNumberSet();
		super.onStop();
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle state = super.onSaveInstanceState();
		// Restored below under the same key.
		state.putInt(NUMBER, numberPicker.getValue());
		return state;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// getInt yields 0 if the key is absent.
		int number = savedInstanceState.getInt(NUMBER);
		numberPicker.setValue(number);
	}
}
