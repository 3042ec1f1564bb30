package de.calrovan.android.classifieds.model;

import android.annotation.SuppressLint;
import android.os.Build;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.utils.DateUtils;
import de.calrovan.android.classifieds.utils.MainThreadHelper;
import de.calrovan.android.classifieds.webservice.ServerTimeHelper;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Simple wrapper for a {@link Date} which offers formatted dates.
 */
public final class MarktDate implements Serializable {

	/**
	 * The serial version id
	 */
	private static final long serialVersionUID = -6184644184243846908L;

	/**
	 * Static formatters are only thread safe, if accessed from within the UI thread only.
	 */
	private static final MainThreadHelper<DateFormat> SHORT_TIME_FORMATTER =
		MainThreadHelper.create(DateFormat.getTimeInstance(DateFormat.SHORT, PulseFactory.getLocale()));

	/**
	 * Use {@link java.text.DateFormat#SHORT} here for a short note about the advert creation date.
	 */
	private static final MainThreadHelper<DateFormat> SHORT_DATE_FORMATTER =
		MainThreadHelper.create(DateFormat.getDateInstance(DateFormat.SHORT, PulseFactory.getLocale()));

	/**
	 * Chosen over the date-only formatter when alwaysIncludeTimeInFormattedString is set, so older
	 * dates also show the time.
	 */
	private static final MainThreadHelper<DateFormat> SHORT_DATETIME_FORMATTER =
		MainThreadHelper.create(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, PulseFactory.getLocale()));

	private static final MainThreadHelper<DateFormat> WEEKDAY_FORMATTER =
		MainThreadHelper.create(new SimpleDateFormat("EEEE", PulseFactory.getLocale()));

	/**
	 * The pattern and locale are fixed once when the class loads, so a later locale change is not
	 * picked up by this formatter.
	 */
	private static final MainThreadHelper<DateFormat> WEEKDAY_TIME_FORMATTER =
		MainThreadHelper.create(new SimpleDateFormat(getBestWeekDayTimePattern(), PulseFactory.getLocale()));

	/** @return a localized "[weekday] HHmm" pattern (for example "EEEE HH:mm"). */
	@SuppressLint("NewApi")
	private static String getBestWeekDayTimePattern() {
		// getBestDateTimePattern exists only from API level 18; older devices get a fixed pattern
		// that ignores locale ordering.
		return Build.VERSION.SDK_INT >= 18 ?
				android.text.format.DateFormat.getBestDateTimePattern(PulseFactory.getLocale(), "EEEEHHmm")
				: "EEEE, HH:mm";
	}

	/**
	 * The wrapped date.
	 */
	private final Date date;

	/**
	 * Defines whether the time string should be included in string representations (<code>false</code> by
	 * default)
	 */
	private boolean alwaysIncludeTimeInFormattedString = false;

	/**
	 * The last formatted date.
	 */
	private transient String formattedDate;

	/**
	 * The current time when formatted date is updated to provide relative information as long as the Date
	 * object stays in the memory.
	 */
	private transient long lastFormattedDateMillis;

	/**
	 * Constructs a new object instance.
	 *
	 * @param pDate the basic date
	 */
	public MarktDate(final Date pDate) {
		// Not checked for null, but every formatting and comparison method dereferences it.
		date = pDate;
	}

	/**
	 * @see #alwaysIncludeTimeInFormattedString
	 * @param alwaysInclude defines, whether the time string should be included in string representations
	 *                      (<code>false</code> by default)
	 */
	public MarktDate setAlwaysIncludeTimeInFormattedString(final boolean alwaysInclude) {
		alwaysIncludeTimeInFormattedString = alwaysInclude;
		return this;
	}

	private final DateFormat getTimeFormatter() {
		return SHORT_TIME_FORMATTER.get();
	}

	private final DateFormat getDateFormatter() {
		return alwaysIncludeTimeInFormattedString ? SHORT_DATETIME_FORMATTER.get() : SHORT_DATE_FORMATTER.get();
	}

	private final DateFormat getWeekDayFormatter() {
		return alwaysIncludeTimeInFormattedString ? WEEKDAY_TIME_FORMATTER.get() : WEEKDAY_FORMATTER.get();
	}

	/**
	 * Returns a popular String representation of the date contained by this object instance.
	 *
	 * @return the date formatted relative to now: "this minute", minutes within the last hour, today or
	 *         yesterday with time, the weekday within the last week, else a short date
	 */
	public final String getFormattedDate() {
		updateFormattedDate();
		return formattedDate;
	}

	private final void updateFormattedDate() {
		// Don't update the formatted date twice within a minute
		final long now = ServerTimeHelper.getCurrentTimeMillisCorrected();
		// Reuses the string if it was built less than a minute ago. Both cache fields are
		// transient, so a deserialized instance always rebuilds.
		if ((formattedDate != null) && DateUtils.isCloserThan(now, lastFormattedDateMillis, DateUtils.MILLIS_PER_MINUTE)) {
			return;
		}

		// Relative formatting depending on the distance to now
		final long diffMillis = now - date.getTime();
		final long millisSinceMidnight = DateUtils.getTimeMillisSinceToday(now);
		final long millisOfOneDay = DateUtils.MILLIS_PER_DAY;
		final long millisTillYesterday = millisSinceMidnight + millisOfOneDay;
		// Example at 10:00: millisSinceMidnight is 36,000,000, the yesterday bound is 122,400,000
		// and this bound is 554,400,000, which is the start of the day six days ago.
		final long millisTillLastWeek = millisSinceMidnight + 6 * millisOfOneDay;

		// Dates more than a minute ahead get a plain date. Up to one minute ahead falls through to
		// "this minute", which absorbs small clock skew.
		if (diffMillis < -DateUtils.MILLIS_PER_MINUTE) {
			formattedDate = getDateFormatter().format(date);
		} else if (diffMillis <= millisSinceMidnight) {
			// Only reached for dates since midnight, so at 00:05 a date ten minutes old reads as
			// yesterday, not as minutes ago.
			if (diffMillis <= 60 * android.text.format.DateUtils.SECOND_IN_MILLIS) {
				formattedDate = Application.getContext().getString(R.string.ADVERT_DATE_THISMINUTE);
			} else if (diffMillis <= android.text.format.DateUtils.HOUR_IN_MILLIS) {
				// Truncates, so 119,999 ms gives 1. This branch yields 1 to 60 minutes.
				final long diffMinutes = diffMillis / DateUtils.MILLIS_PER_MINUTE;
				formattedDate = Application.getContext().getString(R.string.ADVERT_DATE_THISHOUR, Long.valueOf(diffMinutes));
			} else {
				final String formattedTime = getTimeFormatter().format(date);
				formattedDate = Application.getContext().getString(R.string.ADVERT_DATE_TODAY, formattedTime);
			}
		} else if (diffMillis <= millisTillYesterday) {
			final String formattedTime = getTimeFormatter().format(date);
			formattedDate = Application.getContext().getString(R.string.ADVERT_DATE_YESTERDAY, formattedTime);
		} else if (diffMillis <= millisTillLastWeek) {
			formattedDate = getWeekDayFormatter().format(date);
		} else {
			formattedDate = getDateFormatter().format(date);
		}

		// On success: The current time is the last formatted date time
		lastFormattedDateMillis = now;
	}

	/**
	 * Returns the internal time in milliseconds as contained by the internal date representation.
	 *
	 * @return the internal time in milliseconds as contained by the internal date representation.
	 */
	public long getTime() {
		return date.getTime();
	}

	/**
	 * Returns if this Date is before the Date <code>pOther</code>.
	 *
	 * @param pOther
	 *            Date to compare this date with.
	 * @return <code>true</code> if this date instance is before the date given as parameter,
	 *         <code>false</code> if after or equal.
	 */
	public final boolean isBefore(final MarktDate pOther) {
		// pOther must not be null, and neither may its date.
		return date.before(pOther.date);
	}

	/**
	 * Returns if this Date is after the Date <code>pOther</code>.
	 *
	 * @param pOther
	 *            Date to compare this date with.
	 * @return <code>true</code> if this date instance is after the date given as parameter,
	 *         <code>false</code> if before or equal.
	 */
	public final boolean isAfter(final MarktDate pOther) {
		return date.after(pOther.date);
	}

	/**
	 * Check if this date is strictly between two boundary dates.
	 *
	 * @param left Boundary date
	 * @param right Boundary date
	 * @return <code>true</code> if this date is after the left boundary and before the right
	 *         boundary, <code>false</code> otherwise.
	 */
	public boolean isBetween(final MarktDate left, final MarktDate right) {
		return isAfter(left) && isBefore(right);
	}

	/**
	 * Returns true, if this Date is today.
	 *
	 * @return <code>true</code> if this Date is today.
	 */
	public boolean isToday() {
		return android.text.format.DateUtils.isToday(date.getTime());
	}

	/**
	 * Checks if this date is more than a given number of days in the past.
	 *
	 * @param days the day amount constant
	 * @return <code>true</code> if the date is at least <code>days</code> days in the past, else
	 *         <code>false</code>
	 */
	public boolean isOlderThanDays(final int days) {
		// The long literal keeps the product in long, so 30 days gives 2,592,000,000 ms without
		// int overflow.
		return !DateUtils.isCloserThan(date.getTime(), 86400000L * days);
	}

}
