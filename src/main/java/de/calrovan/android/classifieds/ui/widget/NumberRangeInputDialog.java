package de.calrovan.android.classifieds.ui.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import de.calrovan.android.classifieds.R;

/**
 * A dialog which can be used to ask the user for a range between two limit numbers which have to be entered by text input.
 * If other then this usage scenario is required, take a look at {@link de.calrovan.android.classifieds.ui.widget.NumberRangePickerDialogForApi11}.
 * 
 */
public class NumberRangeInputDialog extends AlertDialog implements DialogInterface.OnClickListener {

	private static final String MIN_NUMBER = "minNumber";
	private static final String MAX_NUMBER = "maxNumber";

	/**
	 * May be null; then closing the dialog reports nothing.
	 */
	private final OnRangeEnteredListener callback;

	private final EditText minNumberInput;
	private final EditText maxNumberInput;

	/**
	 * Creates a new {@link NumberRangeInputDialog}.
	 * 
	 * @param context
	 *            The {@link Context} from which the dialog will obtain its theme.
	 * @param title
	 *            The dialog's title to show at its top.
	 * @param initialMinNumber
	 *            The initial limit number to show in the dialog for the range's minimum.
	 * @param initialMaxNumber
	 *            The initial limit number to show in the dialog for the range's maximum.
	 * @param callback
	 *            (SAM) Interface to notify when the dialog was closed, to transport the picked range.
	 */
	public NumberRangeInputDialog(Context context, String title, String initialMinNumber, String initialMaxNumber, OnRangeEnteredListener callback) {
		super(context);

		this.callback = callback;

		setIcon(0);
		setTitle(title);

		// The dialog's own context carries its theme, so the button label and the inflated layout
		// follow that theme.
		final Context themeContext = getContext();
		setButton(AlertDialog.BUTTON_POSITIVE, themeContext.getText(R.string.numberPickerDialog_label_done), this);

		final LayoutInflater inflater = (LayoutInflater) themeContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// No parent is passed because setView places the view inside the dialog's content area.
		final View view = inflater.inflate(R.layout.number_range_input_dialog, null);
		setView(view);

		minNumberInput = (EditText) view.findViewById(R.id.numberPickerDialog_minNumberInput);
		minNumberInput.setText(initialMinNumber);

		maxNumberInput = (EditText) view.findViewById(R.id.numberPickerDialog_maxNumberInput);
		maxNumberInput.setText(initialMaxNumber);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The button also dismisses the dialog, which reaches onStop and reports again, so
		// listeners must tolerate receiving the same range twice.
		tryNotifyNumberSet();
	}

	private final void tryNotifyNumberSet() {
		if (callback != null) {
			minNumberInput.clearFocus();
			maxNumberInput.clearFocus();
			// Text is passed as typed, without parsing, so listeners must handle empty or
			// non-numeric strings.
			callback.onRangeEntered(minNumberInput.getText() == null ? null : minNumberInput.getText().toString(),
					maxNumberInput.getText() == null ? null : maxNumberInput.getText().toString());
		}
	}

	@Override
	protected void onStop() {
		// Runs on every close, including back or outside touches, and reports before the base
		// class stops.
		tryNotifyNumberSet();
		super.onStop();
	}

	@Override
	public Bundle onSaveInstanceState() {
		final Bundle state = super.onSaveInstanceState();
		state.putString(MIN_NUMBER, minNumberInput.getText() == null ? null : minNumberInput.getText().toString());
		state.putString(MAX_NUMBER, maxNumberInput.getText() == null ? null : maxNumberInput.getText().toString());

		return state;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Base restore runs first so the saved texts below are the ones that remain.
		super.onRestoreInstanceState(savedInstanceState);

		final String minNumber = savedInstanceState.getString(MIN_NUMBER);
		final String maxNumber = savedInstanceState.getString(MAX_NUMBER);

		minNumberInput.setText(minNumber);
		maxNumberInput.setText(maxNumber);
	}

	/**
	 * Interface to be notified when the dialog got closed and the picked range must be transported.
	 * 
	 */
	public static interface OnRangeEnteredListener {

		/**
		 * Notifies the receiver about a picked number range.
		 * 
		 * @param minNumber
		 *            The minimum number entered or <code>null</code> if none was specified.
		 * @param maxNumber
		 *            The maximum number entered or <code>null</code> if none was specified.
		 */
		public void onRangeEntered(String minNumber, String maxNumber);

	}
}
