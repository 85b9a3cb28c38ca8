/*
 * Reads the main trip's stay dates from the database and turns them into calendar days, optionally
 * filling missing days with today and tomorrow.
 */
package app.store;

import android.database.Cursor;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;

import app.util5.SqlDatabase;

/** Stay dates of the main trip's current destination. */
public final class DestinationStore {

    private DestinationStore() {
    }

    /**
     * The check-in and check-out days of the main trip's current destination, else of the main trip
     * (role dates); with {@code fallbackToToday} a missing day becomes today and tomorrow.
     */
    public static StayDates load(boolean fallbackToToday, SqlDatabase db) {
        long start = -1L;
        long end = -1L;
        // The left join keeps the main trip row when it has no current destination, and ifnull
        // then takes the trip role's dates; limit 1 keeps a single row even if several are marked
        // main.
        try (Cursor cursor = db.rawQuery(" SELECT ifnull(DEST.ZSTARTDATE, ZTI_TRIPROLE_RELATION.ZSTARTDATE),"
                + " ifnull(DEST.ZENDDATE, ZTI_TRIPROLE_RELATION.ZENDDATE) FROM ZTI_TRIPROLE_RELATION "
                + " left join ZTI_DESTINATION DEST ON DEST.ZID=ZTI_TRIPROLE_RELATION.ZCURRENT_DESTINATIONID "
                + " WHERE ZTI_TRIPROLE_RELATION.zismain=1 limit 1", null)) {
            if (cursor != null && cursor.moveToFirst()) {
                start = cursor.isNull(0) ? -1L : cursor.getLong(0);
                end = cursor.isNull(1) ? -1L : cursor.getLong(1);
            }
        } catch (RuntimeException ignored) {
        }
        // A query error leaves both values at -1, which is treated the same as missing dates.
        LocalDate today = LocalDate.now();
        // Stored values are read as epoch seconds and converted to UTC days; values of 1 or less
        // count as missing, and without fallbackToToday a missing day stays null.
        LocalDate checkIn = start > 1 ? Instant.ofEpochSecond(start).atOffset(ZoneOffset.UTC).toLocalDate()
                : (fallbackToToday ? today : null);
        // With fallback and no end date, check-out is the day after check-in, which is itself
        // today when the start date was missing too.
        LocalDate checkOut = end > 1 ? Instant.ofEpochSecond(end).atOffset(ZoneOffset.UTC).toLocalDate()
                : (fallbackToToday && checkIn != null ? checkIn.plusDays(1) : null);
        // A check-out on or before check-in moves to the day after check-in: check-in day D with
        // check-out D becomes D plus one.
        if (checkIn != null && checkOut != null && !checkOut.isAfter(checkIn)) {
            checkOut = checkIn.plusDays(1);
        }
        return new StayDates(checkIn, checkOut);
    }
}
