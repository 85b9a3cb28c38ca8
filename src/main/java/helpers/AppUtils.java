/*
 * Static helpers for handlers, the clock and trip-day arithmetic. dayDestination builds on
 * dayNumber; the other helpers stand alone.
 */
package helpers;

import android.os.Handler;
import android.os.Looper;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

/** Time and thread helpers for the trip data. */
public final class AppUtils {

    private AppUtils() {
    }

    public static Handler createHandler(Looper looper) {
        return new Handler(looper);
    }

    public static long nowSeconds() {
        // Integer division drops the milliseconds, so 1999 ms reads as 1 second.
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Zero-based day of the trip on which the date falls; tripDates[0] is the trip start.
     * -1 when either is unknown.
     */
    public static Integer dayNumber(LocalDateTime date, LocalDateTime[] tripDates) {
        // Null input or an empty array means the trip start is unknown.
        if (date == null || tripDates == null || tripDates.length == 0 || tripDates[0] == null) {
            return -1;
        }
        // Counts calendar days and ignores the time of day. A date at 01:00 on the day after a
        // start at 23:00 gives 1; a date before the start gives a negative number.
        return (int) ChronoUnit.DAYS.between(tripDates[0].toLocalDate(), date.toLocalDate());
    }

    /** One-based day of the trip on which the date falls; -1 when unknown. */
    public static Integer dayDestination(LocalDateTime date, LocalDateTime[] tripDates) {
        int day = dayNumber(date, tripDates);
        // Shifts day 0 to 1. Every negative day, including dates before the start, returns -1, the
        // same as unknown.
        return day < 0 ? -1 : day + 1;
    }

    /** The local date-time of the instant in the device's time zone. */
    public static LocalDateTime toLocalDateTime(OffsetDateTime dateTime) {
        if (dateTime == null) {
            return null;
        }
        // Keeps the instant and changes the wall-clock time: 12:00+02:00 on a UTC device becomes
        // 10:00.
        return dateTime.atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
    }

    /** Time from start to end; zero when either is missing. */
    public static Duration durationBetween(LocalDateTime start, LocalDateTime end) {
        if (start == null || end == null) {
            return Duration.ZERO;
        }
        // Negative when end comes before start.
        return Duration.between(start, end);
    }
}
