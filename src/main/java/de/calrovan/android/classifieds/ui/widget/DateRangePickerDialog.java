/*
 * Shows a dialog for picking an optional start date and end date, either of which may be left
 * empty. The dialog has two modes: a summary mode that shows both dates as text inputs, and a
 * picker mode that shows the DatePicker for the input that was tapped. Tapping an input switches
 * to picker mode. The done button copies the picker's date into dateFrom or dateTo and returns to
 * summary mode, and a second press closes the dialog. Clearing an input erases its date. Every
 * time the dialog stops, onStop passes the current pair to the listener, with null for an empty
 * side.
 */
package de.calrovan.android.classifieds.ui.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;

import java.util.Calendar;
import java.util.Date;

/**
 * General dialog to choose 2 dates.
 *
 */
public class DateRangePickerDialog extends AlertDialog implements DialogInterface.OnClickListener, View.OnClickListener, ClearableEditText.OnClearTextListener {

    public interface OnDateRangePickedListener {

        public void onRangePicked(Date dateFrom, Date dateTo);
    }

    private static final String MIN_DATE = "minDate";
    private static final String MAX_DATE = "maxDate";

    private final String title;
    private final OnDateRangePickedListener callback;

    private View dateInputs;
    private final ClearableEditText dateInputFrom;
    private final ClearableEditText dateInputTo;
    private final DatePicker datePickerFrom;
    private final DatePicker datePickerTo;
    /**
     * A null value means that side of the range is open. When set, each Calendar is owned by this
     * dialog, since the constructor copies the Dates it is given.
     */
    private Calendar dateFrom;
    private Calendar dateTo;

    public DateRangePickerDialog(Context context, String title, Date dateFrom, Date dateTo, OnDateRangePickedListener callback) {
        super(context);
        this.title = title;
        this.callback = callback;

        if (dateFrom != null) {
            this.dateFrom = Calendar.getInstance();
            this.dateFrom.setTime((Date) dateFrom.clone());
        }
        if (dateTo != null) {
            this.dateTo = Calendar.getInstance();
            this.dateTo.setTime((Date) dateTo.clone());
        }

        // Calling setIcon with 0 leaves the title bar without an icon.
        setIcon(0);
        setTitle(title);

        final Context themeContext = getContext();
        setButton(DialogInterface.BUTTON_POSITIVE, themeContext.getText(R.string.datePickerDialog_label_done), this);
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // AlertDialog buttons close the dialog after their listener runs. Replacing the
                // listener once the dialog is shown stops that, so a press while a picker is open
                // only applies the picker.
                getButton(BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onOkButtonClick();
                    }
                });
            }
        });

        // Inflate the date pickers
        LayoutInflater inflater = (LayoutInflater) themeContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.date_range_picker_dialog, null);
        setView(view);
        dateInputs = view.findViewById(R.id.datePickerDialog_dateInputs);
        datePickerFrom = (DatePicker) view.findViewById(R.id.datePickerDialog_datePickerFrom);
        datePickerTo = (DatePicker) view.findViewById(R.id.datePickerDialog_datePickerTo);
        dateInputFrom = (ClearableEditText) view.findViewById(R.id.datePickerDialog_dateInputFrom);
        dateInputTo = (ClearableEditText) view.findViewById(R.id.datePickerDialog_dateInputTo);

        // This fills the inputs and presets the pickers before any listener is attached, so the
        // dialog opens in summary mode.
        updateView();

        // Set on OnClickListeners
        this.dateInputFrom.setOnClickListener(this);
        this.dateInputFrom.setOnClearTextListener(this);
        this.dateInputTo.setOnClickListener(this);
        this.dateInputTo.setOnClearTextListener(this);
    }

    /**
     * Resets the dialog to summary mode and rebuilds both inputs from dateFrom and dateTo. Each
     * text uses the device's date format. A picker whose date is null is preset to today, so
     * opening it starts on the current day.
     */
    private final void updateView() {
        dateInputs.setVisibility(View.VISIBLE);
        datePickerFrom.setVisibility(View.INVISIBLE);
        datePickerTo.setVisibility(View.INVISIBLE);
        setTitle(title);

        Calendar now = Calendar.getInstance();

        if (dateFrom == null) {
            dateInputFrom.setText(null);
            datePickerFrom.updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        } else {
            dateInputFrom.setText(DateFormat.getDateFormat(getContext()).format(dateFrom.getTime()));
            datePickerFrom.updateDate(dateFrom.get(Calendar.YEAR), dateFrom.get(Calendar.MONTH), dateFrom.get(Calendar.DAY_OF_MONTH));
        }

        if (dateTo == null) {
            dateInputTo.setText(null);
            datePickerTo.updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        } else {
            dateInputTo.setText(DateFormat.getDateFormat(getContext()).format(dateTo.getTime()));
            datePickerTo.updateDate(dateTo.get(Calendar.YEAR), dateTo.get(Calendar.MONTH), dateTo.get(Calendar.DAY_OF_MONTH));
        }
    }

    @Override
    public void onClearText(View v) {
        if (v.getId() == R.id.datePickerDialog_dateInputFrom) {
            dateFrom = null;
        } else if (v.getId() == R.id.datePickerDialog_dateInputTo) {
            dateTo = null;
        }
        updateView();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        onOkButtonClick();
    }

    /**
     * Picker mode is detected by the date inputs being hidden, which is the state onClick(View)
     * sets. At most one picker is visible at a time, so only that picker's date is written back.
     */
    private final void onOkButtonClick() {

        if (dateInputs.getVisibility() == View.VISIBLE) {
            dismiss();
        } else {
            final boolean pickerFromVisible = datePickerFrom.getVisibility() == View.VISIBLE;
            final boolean pickerToVisible = datePickerTo.getVisibility() == View.VISIBLE;

            if (pickerFromVisible) {
                // Update dateFrom with selected data of from date picker
                Calendar c = dateFrom != null ? dateFrom : Calendar.getInstance();
                c.set(Calendar.YEAR, datePickerFrom.getYear());
                c.set(Calendar.MONTH, datePickerFrom.getMonth());
                c.set(Calendar.DAY_OF_MONTH, datePickerFrom.getDayOfMonth());
                if (dateFrom == null) {
                    // Start from beginning of day
                    c.set(Calendar.HOUR_OF_DAY, 0);
                    c.set(Calendar.MINUTE, 0);
                    c.set(Calendar.SECOND, 0);
                    c.set(Calendar.MILLISECOND, 0);
                }
                dateFrom = c;
            } else if (pickerToVisible) {
                // Update dateTo with selected data of to date picker
                Calendar c = dateTo != null ? dateTo : Calendar.getInstance();
                c.set(Calendar.YEAR, datePickerTo.getYear());
                c.set(Calendar.MONTH, datePickerTo.getMonth());
                c.set(Calendar.DAY_OF_MONTH, datePickerTo.getDayOfMonth());
                if (dateTo == null) {
                    // We want to seek till end of day so set time to end of day.
                    c.set(Calendar.HOUR_OF_DAY, 0);
                    c.set(Calendar.MINUTE, 0);
                    c.set(Calendar.SECOND, 0);
                    c.set(Calendar.MILLISECOND, 0);
                    c.add(java.util.Calendar.DAY_OF_YEAR, 1); // Add 1 day and subtract afterwards 1 ms due to time range from 0 - 999
                    c.add(java.util.Calendar.MILLISECOND, -1);
                }
                dateTo = c;

            }
            // Returns to summary mode so the input shows the newly applied date.
            updateView();
        }
    };

    @Override
    public void onClick(View v) {
        // Show/hide date pickers, jsut one will be visible at a time
        dateInputs.setVisibility(View.VISIBLE);
        datePickerFrom.setVisibility(View.INVISIBLE);
        datePickerTo.setVisibility(View.INVISIBLE);
        setTitle(title);

        // Toggle visibility of pickers
        if (v.getId() == R.id.datePickerDialog_dateInputFrom) {
            dateInputs.setVisibility(View.GONE);
            datePickerFrom.setVisibility(View.VISIBLE);
            // The title gets a "from" or "to" hint so the user can tell which of the two identical
            // pickers is showing.
            setTitle(title + " (" + Application.getContext().getString(R.string.datePickerDialog_hint_from) + ")");
        } else if (v.getId() == R.id.datePickerDialog_dateInputTo) {
            dateInputs.setVisibility(View.GONE);
            datePickerTo.setVisibility(View.VISIBLE);
            setTitle(title + " (" + Application.getContext().getString(R.string.datePickerDialog_hint_to) + ")");
        }
    }

    /**
     * Does nothing without a listener. Both pickers lose focus before the dates are read. Each
     * date is passed as a Date taken from its Calendar, or as null when that side is empty.
     */
    private final void tryNotifyDateSet() {
        if (this.callback != null) {
            // Clear focus, so the data of EditTexts should be taken over in date object.
            datePickerFrom.clearFocus();
            datePickerTo.clearFocus();
            this.callback.onRangePicked(dateFrom == null ? null : dateFrom.getTime(), dateTo == null ? null : dateTo.getTime());
        }
    }

    @Override
    protected void onStop() {
        tryNotifyDateSet();
        super.onStop();
    }

    @Override
    public Bundle onSaveInstanceState() {
        // TODO savenew data
        final Bundle state = super.onSaveInstanceState();
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // TODO Load new data
    }
}
