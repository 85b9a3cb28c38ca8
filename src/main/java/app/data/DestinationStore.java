/*
 * Reads and writes the single main itinerary row of ZTRIP. load maps the lowest-keyed main,
 * non-template row to an Itinerary, turning its epoch-second columns into dates. When no such row
 * exists and creation is asked for, load builds a one-day itinerary for today and hands it to
 * save. save writes every field back and can first demote all other main rows. It then updates by
 * Z_PK, or inserts and stores the new key in the object it returns.
 */
package app.data;

import android.content.ContentValues;
import android.database.Cursor;

import app.util5.SqlDatabase;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

/**
 * The user's main itinerary: the ZTRIP row with ZISMAIN=1 that is not a template. Dates are
 * stored as epoch seconds; ZIDSHARE is the server's trip id (0 until the server gave one) and
 * ZIDLOCAL the id made on this device.
 */
public final class DestinationStore {

    /** The itinerary as last saved by the sync, for the screens that show it. */
    public static volatile Itinerary current;

    private DestinationStore() {
    }

    /** One itinerary row. */
    public static class Itinerary {
        /**
         * Row key; 0 or below means the row is not saved yet, so save inserts it and fills this
         * in.
         */
        public int pk;
        public int tripId;
        public String localId;
        public OffsetDateTime createdAt;
        public String name;
        public OffsetDateTime startDate;
        public OffsetDateTime endDate;
        public String tripUrl;
        public int guideId;
    }

    /**
     * The main itinerary, or null when there is none and createIfMissing is false. With
     * createIfMissing a new one, for the selected guide and starting and ending today, is saved
     * as the main itinerary and returned.
     */
    public static Itinerary load(boolean createIfMissing, SqlDatabase db) {
        // If several rows are marked main, only the lowest Z_PK is read; template rows are skipped
        // even when marked main.
        try (Cursor cursor = db.rawQuery("SELECT Z_PK, ZIDSHARE, ZIDLOCAL, ZCREATEDAT, ZNAME, ZSTARTDATE, ZENDDATE,"
                + " ZTRIPURL, ZGUIDE FROM ZTRIP WHERE ZISMAIN=1 AND ifnull(ZISTEMPLATE,0)=0 ORDER BY Z_PK LIMIT 1", null)) {
            if (cursor != null && cursor.moveToFirst()) {
                Itinerary trip = new Itinerary();
                trip.pk = cursor.getInt(0);
                trip.tripId = cursor.getInt(1);
                trip.localId = cursor.getString(2);
                // A missing or non-positive creation time reads as null, matching save, which
                // writes a null createdAt as 0.
                trip.createdAt = cursor.isNull(3) || cursor.getLong(3) <= 0 ? null : app.time.DateUtils.fromEpochSecond(cursor.getLong(3));
                // An empty stored name reads as null, the same as a missing one.
                trip.name = cursor.isNull(4) || cursor.getString(4).isEmpty() ? null : cursor.getString(4);
                trip.startDate = app.time.DateUtils.fromEpochSecond(cursor.getLong(5));
                // A missing end date falls back to the start date, which gives a one-day
                // itinerary.
                trip.endDate = app.time.DateUtils.fromEpochSecond(cursor.isNull(6) ? cursor.getLong(5) : cursor.getLong(6));
                // A null URL reads as an empty string, which is also what a new itinerary gets.
                trip.tripUrl = cursor.isNull(7) ? "" : cursor.getString(7);
                trip.guideId = cursor.getInt(8);
                return trip;
            }
        }
        if (!createIfMissing) {
            return null;
        }
        Itinerary trip = new Itinerary();
        trip.localId = UUID.randomUUID().toString();
        trip.createdAt = OffsetDateTime.now(ZoneOffset.UTC);
        // Today's local calendar date is labelled as midnight UTC, so the stored start is that
        // date's UTC midnight whatever the device zone.
        trip.startDate = LocalDate.now().atStartOfDay().atOffset(ZoneOffset.UTC);
        trip.endDate = trip.startDate;
        trip.tripUrl = "";
        // The new itinerary takes the selected guide; with no guide selected, guideId stays 0.
        try (Cursor cursor = db.rawQuery("SELECT ZIDMTRIP FROM ZGUIDE WHERE ZISSELECTED=1 LIMIT 1", null)) {
            if (cursor != null && cursor.moveToFirst()) {
                trip.guideId = cursor.getInt(0);
            }
        }
        // Saved with a fresh ZUPDATEDAT and as main, which clears ZISMAIN on every other row; the
        // returned object carries its new key.
        return save(trip, true, true, db);
    }

    /**
     * Writes the itinerary (a new row when it has none yet) and returns it with its row key.
     * touchUpdatedAt stamps ZUPDATEDAT with now; asMain makes it the only main trip.
     */
    public static Itinerary save(Itinerary trip, boolean touchUpdatedAt, boolean asMain, SqlDatabase db) {
        ContentValues values = new ContentValues();
        values.put("ZIDSHARE", trip.tripId);
        values.put("ZIDLOCAL", trip.localId);
        values.put("ZNAME", trip.name);
        values.put("ZCREATEDAT", trip.createdAt == null ? 0L : trip.createdAt.toEpochSecond());
        // startDate and endDate must both be set, or toEpochSecond throws on null.
        values.put("ZSTARTDATE", trip.startDate.toEpochSecond());
        values.put("ZENDDATE", trip.endDate.toEpochSecond());
        // Inclusive day count: start and end on the same date give 0 + 1 = 1; start on the 3rd and
        // end on the 5th give 2 + 1 = 3.
        values.put("ZDURATION", ChronoUnit.DAYS.between(trip.startDate.toLocalDate(), trip.endDate.toLocalDate()) + 1);
        values.put("ZTRIPURL", trip.tripUrl);
        values.put("ZGUIDE", trip.guideId);
        values.put("ZISTEMPLATE", 0);
        values.put("ZISACTIVE", 1);
        // Without touchUpdatedAt the column is left out, so an update keeps the stored value.
        if (touchUpdatedAt) {
            values.put("ZUPDATEDAT", OffsetDateTime.now(ZoneOffset.UTC).toEpochSecond());
        }
        if (asMain) {
            values.put("ZISMAIN", 1);
            // Other main rows are demoted first. For an unsaved trip pk is 0, so every main row is
            // cleared and the row written next becomes the only one.
            db.execSQL("UPDATE ZTRIP SET ZISMAIN=0 WHERE ZISMAIN=1 AND Z_PK!=?", new Object[]{trip.pk});
        }
        // A positive key updates that row; otherwise the insert's returned key is kept in the
        // object.
        if (trip.pk > 0) {
            db.update("ZTRIP", "Z_PK=?", values, new String[]{String.valueOf(trip.pk)});
        } else {
            trip.pk = (int) db.insert("ZTRIP", values);
        }
        return trip;
    }
}
