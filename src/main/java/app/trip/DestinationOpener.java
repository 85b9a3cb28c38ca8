package app.trip;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import app.util5.SqlDatabase;

/** Makes a trip destination the current one for the guide screens, and reads the trip title. */
public final class DestinationOpener {

    static final String PREFS = "current_destination";

    private DestinationOpener() {
    }

    /**
     * Opens the destination: it becomes {@link DestinationStore#current}, and is remembered so the
     * guide screens find it again after a restart. With reloadList the trip's destination list is
     * read again as well.
     */
    public static void openDestination(String guideSku, int voyageId, int destinationId, int focusPoiId,
                                       boolean reloadList, SqlDatabase db) {
        DestinationRecord record = new DestinationRecord();
        record.guideSku = guideSku;
        record.voyageId = voyageId;
        record.destinationId = destinationId;
        record.focusPoiId = focusPoiId;
        DestinationStore.current = record;
        Context context = db.context;
        if (context != null) {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            prefs.edit()
                    .putString("guide_sku", guideSku)
                    .putInt("voyage_id", voyageId)
                    .putInt("destination_id", destinationId)
                    .putInt("focus_poi_id", focusPoiId)
                    .apply();
        }
        if (reloadList) {
            DestinationStore.refreshDestinations(db);
        }
    }

    /** Name of the main trip, "" when there is none. */
    public static String getTripTitle(SqlDatabase db) {
        String sql = "select coalesce(ZVOYAGE.ZNAME,'') FROM ZTI_TRIPROLE_RELATION "
                + "left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID "
                + "WHERE ZTI_TRIPROLE_RELATION.zismain=1 limit 1";
        try (Cursor cursor = db.rawQuery(sql, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        return "";
    }

    /**
     * Id of the guide destination the guide screens have open ({@link DestinationStore#current}
     * with a guide SKU), as text; "" when none is open (issue-12, BoundingBox.findCurrent).
     */
    public static String getCurrentDestinationId(SqlDatabase db) {
        DestinationRecord record = DestinationStore.current;
        if (record == null || isEmpty(record.guideSku) || record.destinationId <= 0) {
            return "";
        }
        return String.valueOf(record.destinationId);
    }

    /** True for null or "". */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
