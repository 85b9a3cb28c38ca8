/*
 * Gives date formats and calendars fixed to UTC, so a day stored as midnight UTC is shown and
 * compared as the same calendar day whatever the device's time zone.
 */
package app.trip.data;

import android.icu.text.DateFormat;
import android.icu.util.TimeZone;

import java.util.Calendar;
import java.util.Locale;

/** Date formats and calendars in UTC, for the date-range labels. */
final class UtcDates {

    private static final String UTC = "UTC";

    private UtcDates() {
    }

    /** A localized format for the skeleton ("MMMd", "yMMMd") that reads times in UTC. */
    static DateFormat getAndroidFormat(String skeleton, Locale locale) {
        DateFormat format = DateFormat.getInstanceForSkeleton(skeleton, locale);
        // Without this the format would use the device zone, and a UTC-midnight instant could
        // print as the previous day in zones west of UTC.
        format.setTimeZone(TimeZone.getTimeZone(UTC));
        return format;
    }

    /** Today at 00:00 UTC. */
    static Calendar getTodayCalendar() {
        Calendar today = getUtcCalendarOf(null);
        Calendar day = getUtcCalendarOf(null);
        // clear() zeroes every field, so setting only year, month and day leaves 00:00:00.000; now
        // at 15:42 UTC becomes the same day at 00:00 UTC.
        day.clear();
        day.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        return day;
    }

    /** A UTC calendar set to the given one's time, or to now. */
    static Calendar getUtcCalendarOf(Calendar source) {
        Calendar calendar = Calendar.getInstance(java.util.TimeZone.getTimeZone(UTC));
        if (source != null) {
            // Copies the instant, not the field values: a source at 01:00 in UTC+2 becomes 23:00
            // of the previous day in the returned calendar.
            calendar.setTimeInMillis(source.getTimeInMillis());
        }
        return calendar;
    }
}
