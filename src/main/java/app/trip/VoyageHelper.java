/*
 * Reads facts about the trip marked main (zismain=1 in ZTI_TRIPROLE_RELATION). getJournalId takes
 * the shared journal id from the trip's journal entries, with the trip's stored JSON as a
 * fallback. getTripInfo gives the trip's id and name as a TripSummary. Each call runs its own
 * queries, and no state is kept between calls.
 */
package app.trip;

import android.database.Cursor;

import org.json.JSONObject;

import app.util5.SqlDatabase;

/** Reads the main trip's name and journal. */
public final class VoyageHelper {

    /** Name and id of a trip. */
    public static final class TripSummary {
        /**
         * Stays 0 when no trip row was found.
         */
        public int voyageId;
        /**
         * coalesce in the query keeps this non-null when a row is found; with no row it keeps this
         * initial value.
         */
        public String name = "";
    }

    private VoyageHelper() {
    }

    /** Shared journal id of the main trip: its latest journal entry's, else its JSON's "journal_id"; 0 when none. */
    public static int getJournalId(SqlDatabase db) {
        try (Cursor cursor = db.rawQuery("select max(ZJOURNALENTRY.ZJOURNALIDSHARE) from ZJOURNALENTRY "
                + "where ZJOURNALENTRY.ZVOYAGEID in ( select ZTI_TRIPROLE_RELATION.ZVOYAGEID from "
                + "ZTI_TRIPROLE_RELATION where ZTI_TRIPROLE_RELATION.zismain=1 )", null)) {
            // max() over no rows still yields one row holding NULL, hence the isNull check; a
            // value of 0 or below also falls through to the JSON lookup.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0) && cursor.getInt(0) > 0) {
                return cursor.getInt(0);
            }
        } catch (RuntimeException e) {
            // A failing query is only logged, and the JSON source is tried next.
            android.util.Log.w("VoyageHelper", "journal entries: " + e.getMessage());
        }
        try (Cursor cursor = db.rawQuery("select ZVOYAGE.ZJSON FROM ZTI_TRIPROLE_RELATION left join ZVOYAGE "
                + "ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID WHERE ZTI_TRIPROLE_RELATION.zismain=1 limit 1", null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                // optInt gives 0 when "journal_id" is missing or not a number; unparseable JSON
                // throws and is caught below, leading to 0 as well.
                return new JSONObject(cursor.getString(0)).optInt("journal_id");
            }
        } catch (Exception e) {
            android.util.Log.w("VoyageHelper", "voyage json: " + e.getMessage());
        }
        return 0;
    }

    /** The main trip; with anyTrip, the first trip when no trip is marked main. */
    public static TripSummary getTripInfo(boolean anyTrip, SqlDatabase db) {
        TripSummary summary = new TripSummary();
        // With anyTrip there is no WHERE: rows are ordered zismain desc, so a main trip comes
        // first, otherwise whichever row comes first. Without anyTrip only the main trip
        // qualifies, and the summary stays at id 0 and name "" when none is marked.
        String sql = "select ZVOYAGE.ZIDMTRIP, coalesce(ZVOYAGE.ZNAME,'') FROM ZTI_TRIPROLE_RELATION "
                + "left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID "
                + (anyTrip ? "order by ZTI_TRIPROLE_RELATION.zismain desc limit 1"
                : "WHERE ZTI_TRIPROLE_RELATION.zismain=1 limit 1");
        try (Cursor cursor = db.rawQuery(sql, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                summary.voyageId = cursor.getInt(0);
                summary.name = cursor.getString(1);
            }
        }
        return summary;
    }
}
