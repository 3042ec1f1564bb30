/*
 * Shows and stores date, time or date-time values for a generic attribute in a field the user
 * cannot type into, keeping them as Date objects rather than as text. createForDialog picks three
 * formats by attribute type: one for single parameter values, one for range-bound values and one
 * for on-screen display. The constructor wraps each format in MainThreadHelper, and every use
 * fetches it with get(). Incoming strings are parsed into dateValue or into the gt/lt pair and
 * then rendered into the inherited input with the display format; outgoing strings are formatted
 * back from the stored Dates.
 */
package de.calrovan.android.classifieds.ui.widget;

import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.view.View;

import de.calrovan.android.classifieds.model.GenericAttributeDefinition;
import de.calrovan.android.classifieds.utils.MainThreadHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GenericDateInputEditText extends GenericInputEditText
{
	/*
	 * Format of date parameter values.
	 */
	private static final String DATE_FORMAT_STRING = "dd.MM.yyyy";

	/*
	 * Format of time parameter values.
	 */
	private static final String TIME_FORMAT_STRING = "HH:mm:ss";

	/**
	 * Literal T and Z pattern used for range bounds of DATE and DATETIME, and through
	 * DATETIME_FORMAT_STRING also for single DATETIME values.
	 */
	private static final String ISO_DATE_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	private static final String DATETIME_FORMAT_STRING = ISO_DATE_FORMAT_STRING;

	/**
	 * Creates a {@link GenericInputEditText} to be used in the filter/search dialog for
	 * generic dateTime attributes.
	 * Parameter values are formatted using the user's locale settings provided by the system.
	 *
	 * @param context current activity context
	 * @param genericAttribute {@link GenericAttributeDefinition} to display current value of
	 * @param showLabelAsHint if true the attributes label is shown as a hint, as the prefix of
	 *           the actual value or empty if there is no value
	 * @param returnEmptyParameterValue if true, the empty String "" is returned as the value in
	 *           {@link de.calrovan.android.classifieds.ui.widget.GenericInputControl.Parameter} when
	 *           the input is empty
	 */
	public static GenericDateInputEditText createForDialog(Context context,
	    GenericAttributeDefinition genericAttribute, boolean showLabelAsHint,
	    boolean returnEmptyParameterValue)
	{
		DateFormat valueDateFormat;
		DateFormat searchValueDateFormat;
		DateFormat displayDateFormat;
		// Only used for the DATETIME display pattern; the DATE and TIME display formats come from
		// the context's settings instead.
		Locale locale = Locale.getDefault();
		
		switch (genericAttribute.getType())
		{
			// For DATE, single values use dd.MM.yyyy while range bounds use the ISO-style pattern,
			// so the two kinds of strings differ in shape.
			case DATE:
				// Value and range formats are pinned to a fixed locale so the exchanged strings do
				// not follow the device locale; only displayDateFormat is localized.
				valueDateFormat = new SimpleDateFormat(DATE_FORMAT_STRING, Locale.GERMAN);
				searchValueDateFormat = new SimpleDateFormat(ISO_DATE_FORMAT_STRING, Locale.GERMAN);
				displayDateFormat = android.text.format.DateFormat.getDateFormat(context);
				break;

			case DATETIME:
				valueDateFormat = new SimpleDateFormat(DATETIME_FORMAT_STRING, Locale.GERMAN);
				searchValueDateFormat = new SimpleDateFormat(ISO_DATE_FORMAT_STRING, Locale.GERMAN);
				// getBestDateTimePattern exists only from API 18, so older devices fall back to
				// the default-locale date-time instance, whose pattern is not built from the
				// skeleton below.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
				{
					// The skeleton asks for year, month, day, hour and minute; the platform orders
					// them and adds separators for the locale, so seconds are not displayed.
					displayDateFormat = new SimpleDateFormat(
					    android.text.format.DateFormat.getBestDateTimePattern(locale, "yyyyMMddHHmm"),
					    locale);
				}
				else
				{
					displayDateFormat = DateFormat.getDateTimeInstance();
				}
				break;

			// TIME uses one pattern for both single values and range bounds.
			case TIME:
				valueDateFormat = new SimpleDateFormat(TIME_FORMAT_STRING, Locale.GERMAN);
				searchValueDateFormat = new SimpleDateFormat(TIME_FORMAT_STRING, Locale.GERMAN);
				displayDateFormat = android.text.format.DateFormat.getTimeFormat(context);
				break;

			// Any other attribute type is rejected; GenericInputEditText.createForDialog rejects
			// exactly DATE, TIME and DATETIME, so the two factories split the types between them.
			default:
				throw new IllegalArgumentException(GenericDateInputEditText.class.getSimpleName()
				    + " can only be used for DateTime attributes.");
		}

		ClearableEditText input = new ClearableEditText(context);
		// No keyboard input and no touch focus: a tap arrives as a click, which
		// GenericInputControl.setOnClickListener forwards to this input, and the text only changes
		// through the setters below.
		input.setInputType(InputType.TYPE_NULL);
		input.setClickable(true);
		input.setFocusableInTouchMode(false);

		return new GenericDateInputEditText(context, input, genericAttribute, showLabelAsHint,
		    returnEmptyParameterValue, valueDateFormat, searchValueDateFormat, displayDateFormat);
	}

	/**
	 * Current date value.
	 */
	private Date dateValue;

	/**
	 * Current upper border of the date range.
	 */
	private Date ltDateValue;

	/**
	 * Current lower border of the date range.
	 */
	private Date gtDateValue;

	/**
	 * Each format is reached through MainThreadHelper and fetched with get() right before each
	 * use.
	 */
	private final MainThreadHelper<DateFormat> valueDateFormat;

	private final MainThreadHelper<DateFormat> searchValueDateFormat;

	private final MainThreadHelper<DateFormat> displayDateFormat;

	protected GenericDateInputEditText(Context context, ClearableEditText input,
	    GenericAttributeDefinition genericAttribute, boolean showLabelAsHint,
	    boolean returnEmptyParameterValue, DateFormat valueDateFormat,
	    DateFormat searchValueDateFormat, DateFormat displayDateFormat)
	{
		super(context, input, genericAttribute, showLabelAsHint, returnEmptyParameterValue);

		this.valueDateFormat = MainThreadHelper.create(valueDateFormat);
		this.searchValueDateFormat = MainThreadHelper.create(searchValueDateFormat);
		this.displayDateFormat = MainThreadHelper.create(displayDateFormat);
	}

	/**
	 * Besides the parent's reset, drops the single value and both bounds, so all three parameter
	 * getters return null afterwards.
	 */
	@Override
	public void onClearText(View v)
	{
		super.onClearText(v);

		dateValue = null;
		gtDateValue = null;
		ltDateValue = null;
	}

	@Override
	protected String getParameterValue()
	{
		// A null date gives null, which the parent's getParameter then handles according to
		// returnEmptyParameterValue.
		return (dateValue == null ? null : valueDateFormat.get().format(dateValue));
	}

	@Override
	public void setParameterValue(String value)
	{
		Date date;
		try
		{
			// Any exception from parsing, including for text that does not match the value format,
			// leaves the date null, which empties the field.
			date = valueDateFormat.get().parse(value);
		}
		catch (Exception e)
		{
			date = null;
		}

		setDateValue(date);
	}

	@Override
	protected String getLtParameterValue()
	{
		// Bounds are formatted with the range format, not the value format.
		return (ltDateValue == null ? null : searchValueDateFormat.get().format(ltDateValue));
	}

	@Override
	protected String getGtParameterValue()
	{
		return (gtDateValue == null ? null : searchValueDateFormat.get().format(gtDateValue));
	}

	@Override
	public void setParameterValue(String gtValue, String ltValue)
	{
		Date gtDate = null;
		Date ltDate = null;
		// One format instance serves both parses; a missing or unmatched bound just leaves that
		// side open.
		DateFormat mtDateFormat = searchValueDateFormat.get();
		// a missing or unparseable bound stays null
		try
		{
			gtDate = mtDateFormat.parse(gtValue);
		}
		catch (Exception e)
		{
		}
		try
		{
			ltDate = mtDateFormat.parse(ltValue);
		}
		catch (Exception e)
		{
		}
		setDateValue(gtDate, ltDate);
	}

	/**
	 * Sets only the single value and leaves the range bounds as they are. Writing the text also
	 * fires the parent's text watcher, which notifies the change listener.
	 */
	public void setDateValue(Date date)
	{
		this.dateValue = date;

		if (date == null)
		{
			input.setText(null);
		}
		else
		{
			input.setText(displayDateFormat.get().format(date));
		}
	}

	public Date getDateValue()
	{
		return dateValue;
	}

	public Date getGtDateValue()
	{
		return gtDateValue;
	}

	public Date getLtDateValue()
	{
		return ltDateValue;
	}

	/**
	 * Stores both bounds without touching dateValue, so a single value and a range can coexist
	 * until onClearText resets all three.
	 */
	public void setDateValue(Date gtDate, Date ltDate)
	{
		gtDateValue = gtDate;
		ltDateValue = ltDate;
		if (gtDate == null && ltDate == null)
		{
			input.setText(null);
		}
		else
		{
			DateFormat mDisplayDateFormat = displayDateFormat.get();
			// With display-formatted bounds A and B: both set gives "A – B", only the lower gives
			// " ≥ A", only the upper gives " ≤ B", the same layout GenericInputEditText uses for
			// raw strings.
			if (gtDate != null && ltDate != null)
			{
				input.setText(mDisplayDateFormat.format(gtDate) + " " + '\u2013' + " "
				    + mDisplayDateFormat.format(ltDate));
			}
			else if (gtDate != null)
			{
				input.setText(" " + '\u2265' + " " + mDisplayDateFormat.format(gtDate));
			}
			else if (ltDate != null)
			{
				input.setText(" " + '\u2264' + " " + mDisplayDateFormat.format(ltDate));
			}
		}
	}

}
