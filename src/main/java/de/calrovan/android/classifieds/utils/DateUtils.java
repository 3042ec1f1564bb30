/*
 * Time helpers that measure milliseconds since local midnight and test whether two times are
 * close, plus unit constants and a birth-date format. A cached static calendar holds the midnight
 * that starts today. Each getTimeMillisSinceToday call first rebuilds that calendar from the
 * current clock when the given time lies outside the window around it.
 */
package de.calrovan.android.classifieds.utils;

import java.util.Calendar;

public final class DateUtils {

    public static final String BIRTH_DATE_WEBSERVICE_FORMAT = "dd.MM.yyyy";

    public static final int MILLIS_PER_SECOND = 1000;
    public static final int MILLIS_PER_MINUTE = 1000 * 60;
    public static final int MILLIS_PER_HOUR = 1000 * 60 * 60;
    /**
     * 86,400,000 milliseconds, which still fits in an int.
     */
    public static final int MILLIS_PER_DAY = 1000 * 60 * 60 * 24;

    private static Calendar todayCalendar;

    static {
        initTodayCalendar();
    }

    private static final void initTodayCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        todayCalendar = calendar;
    }

    /**
     * The window runs from the midnight before the cached one to the midnight after it. For
     * example, a time 30 hours after the cached midnight lies past the next midnight, so the cache
     * is rebuilt.
     */
    private static final void updateTodayCalendar(final long currentTimeMillis) {
        Calendar nextMidnight = (Calendar) todayCalendar.clone();
        nextMidnight.add(Calendar.DAY_OF_MONTH, 1);
        Calendar previousMidnight = (Calendar) todayCalendar.clone();
        previousMidnight.add(Calendar.DAY_OF_MONTH, -1);
        boolean isMoreThanADayApart = currentTimeMillis > nextMidnight.getTimeInMillis()
                || currentTimeMillis < previousMidnight.getTimeInMillis();
        if(isMoreThanADayApart) {
            initTodayCalendar();
        }
    }

    public static long getTimeMillisSinceToday() {
        return getTimeMillisSinceToday(System.currentTimeMillis());
    }

    public static long getTimeMillisSinceToday(final long currentTimeMillis) {
        updateTodayCalendar(currentTimeMillis);
        // For example, at 08:30 local time this returns 30,600,000.
        return currentTimeMillis - todayCalendar.getTimeInMillis();
    }

    public static boolean isCloserThan(final long timeMillis, final long points) {
        return isCloserThan(System.currentTimeMillis(), timeMillis, points);
    }

    public static boolean isCloserThan(final long now, final long timeMillis, final long points) {
        // The comparison is strict, so a gap exactly equal to points gives false.
        return Math.abs(now - timeMillis) < points;
    }
}
