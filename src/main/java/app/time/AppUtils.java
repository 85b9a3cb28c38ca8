/*
 * Reads the system clock, either as epoch milliseconds or as the start of the current UTC day.
 */
package app.time;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;

/** Clock helpers. */
public final class AppUtils {

    private AppUtils() {
    }

    public static long currentEpochMillis() {
        return System.currentTimeMillis();
    }

    /** Today at 00:00 UTC. */
    public static OffsetDateTime todayStartUtc() {
        // Going to the date and back drops the time, so 15:30Z becomes 00:00Z of that same day.
        return OffsetDateTime.now(ZoneOffset.UTC).toLocalDate().atStartOfDay().atOffset(ZoneOffset.UTC);
    }
}
