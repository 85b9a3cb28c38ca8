/*
 * Single-row lookups by local primary key, each returning a fallback value instead of null when
 * the row or column is missing. readAccommodation goes from the POI's ZIDMTRIP to the matching
 * ZTI_ACCOMMODATION row and parses its decrypted ZDATA column as JSON.
 */
package queries;

import android.database.Cursor;

import app.util5.SqlDatabase;

/** Reads of the POI table. */
public final class PoiQueries {

    private PoiQueries() {
    }

    /** The server id (ZIDMTRIP) of the POI with the local id, -1 when unknown. */
    public static int getRemoteId(int poiId, SqlDatabase db) {
        // try-with-resources closes the cursor on every path, including the early return.
        try (Cursor cursor = db.rawQuery("SELECT ZIDMTRIP FROM ZPOI WHERE Z_PK=?", new String[]{String.valueOf(poiId)})) {
            // A NULL ZIDMTRIP is treated like a missing row, so -1 also marks a POI that has no
            // server id.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getInt(0);
            }
        }
        return -1;
    }

    /** The name of the POI with the local id, "" when unknown. */
    public static String getName(int poiId, SqlDatabase db) {
        try (Cursor cursor = db.rawQuery("SELECT ZNAME FROM ZPOI WHERE Z_PK=?", new String[]{String.valueOf(poiId)})) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        }
        return "";
    }

    /** The stored accommodation (ZTI_ACCOMMODATION data, its id the POI's server id) of the POI, empty when none. */
    public static org.json.JSONObject readAccommodation(int poiId, SqlDatabase db) {
        // The subquery maps the local id to the server id. When the POI has no ZIDMTRIP, the
        // subquery yields NULL, and ZID=NULL matches no row, so the empty object is returned.
        try (Cursor cursor = db.rawQuery("SELECT ZDATA FROM ZTI_ACCOMMODATION WHERE ZID=(SELECT ZIDMTRIP FROM ZPOI WHERE Z_PK=?)",
                new String[]{String.valueOf(poiId)})) {
            if (cursor != null && cursor.moveToFirst()) {
                // The column is decrypted with the database's context before it is parsed.
                return common.StringUtils.toJson(app.util.MapAppUtils.getDecryptedStringColumn("ZDATA", cursor, db.getContext()));
            }
        }
        return new org.json.JSONObject();
    }
}
