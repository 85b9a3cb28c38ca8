/*
 * Gives the backend's ISO-8601 offset date-time format both as a constant and through a method,
 * and both yield the same formatter.
 */
package util;

import java.time.format.DateTimeFormatter;

/** Date formats of the backend's JSON. */
public final class DateFormats {

    private DateFormats() {
    }

    /** The backend's date-time format (ISO-8601 with offset), as {@link #isoFormatter()}. */
    public static final DateTimeFormatter DEFAULT = DateTimeFormatter.ISO_OFFSET_DATE_TIME;

    /** ISO-8601 date-time with offset, e.g. 2024-05-01T09:30:00+02:00. */
    public static DateTimeFormatter isoFormatter() {
        return DateTimeFormatter.ISO_OFFSET_DATE_TIME;
    }
}
