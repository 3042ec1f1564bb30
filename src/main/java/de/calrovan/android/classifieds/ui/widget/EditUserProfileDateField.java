/*
 * Adds a date picker to a text profile field. The input shows a date in the device's own date
 * format. When the field is editable, tapping the input opens a DatePickerDialog that starts on
 * the date already shown, or on today if none can be read. getInputValueOrNull converts the shown
 * date into the "dd.MM.yyyy" form used for the stored value.
 */
package de.calrovan.android.classifieds.ui.widget;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Looper;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import de.calrovan.android.classifieds.model.ProfileMetadataItem;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class EditUserProfileDateField extends EditUserProfileField {
	
	private DateFormat displayDateFormat;
	
	public EditUserProfileDateField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initDisplayDateFormat();
	}
	
	public EditUserProfileDateField(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDisplayDateFormat();
	}
	
	public EditUserProfileDateField(Context context) {
		super(context);
		initDisplayDateFormat();
	}
	
	private void initDisplayDateFormat() {
		displayDateFormat = android.text.format.DateFormat.getDateFormat(getContext());
	}
	
	@Override
	public void prepare(ProfileMetadataItem metadata, String formattedValue) {
		super.prepare(metadata, formattedValue);
		addInputOnClickListener(metadata.isEditable());
	}
	
	private DateFormat getDisplayDateFormat() {
		// DateFormat objects are not thread-safe. The shared instance is used only on the main
		// thread, and any other thread gets its own clone.
		return isMainUIThread() ? displayDateFormat : (DateFormat) displayDateFormat.clone();
	}
	
	private boolean isMainUIThread() {
		return Thread.currentThread() == Looper.getMainLooper().getThread();
	}
	
	private void addInputOnClickListener(boolean editable) {
		// A read-only field gets no click listener, so tapping it cannot open the picker.
		if (editable) {
			inputField.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Calendar c = Calendar.getInstance();
					String dateStr = inputField.getText().toString();
					try {
						// If the input is empty or cannot be read, parsing fails and c keeps the
						// current date, so the picker opens on today.
						Date dateToDisplay = getDisplayDateFormat().parse(dateStr);
						c.setTime(dateToDisplay);
					} catch (ParseException e) {
						// just don't do anything
					}

					int year = c.get(Calendar.YEAR);
					int month = c.get(Calendar.MONTH);
					int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
					DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							Calendar c = Calendar.getInstance();

							c.set(Calendar.YEAR, year);
							c.set(Calendar.MONTH, monthOfYear);
							c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
							inputField.setText(getDisplayDateFormat().format(c.getTime()));
						}
					}, year, month, dayOfMonth);
					datePickerDialog.show();
				}
			});
		}
	}
	
	@Override
	public String getInputValueOrNull() {
		// A read-only field returns null, while an editable field whose text cannot be read
		// returns an empty string. For example, a field showing 5 March 1990 in the device's
		// format returns "05.03.1990".
		if (!metadata.isEditable()) {
			return null;
		}
		final String value = "";
		try {
			final Date birthDate = getDisplayDateFormat().parse(inputField.getText().toString());
			final DateFormat apiDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
			return apiDateFormat.format(birthDate);
		} catch (ParseException e) {
			return value;
		}
	}
	
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		super.onRestoreInstanceState(state);
		if (metadata != null) {
			// The click listener is added again after the state is restored, but only once prepare
			// has supplied metadata.
			addInputOnClickListener(metadata.isEditable());
		}
	}

	/**
	 * Convenience method to set the display field with the value.
	 * 
	 * @param metadata
	 *            The profile field metadata.
	 * @param rawValue
	 *            A date object representing the date field value.
	 */
	public void prepare(ProfileMetadataItem metadata, Date rawValue) {
		// A null date leaves the display and the input without a formatted value.
		prepare(metadata, rawValue == null ? null : getDisplayDateFormat().format(rawValue));
	}
}
