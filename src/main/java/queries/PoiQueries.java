package queries;

import android.database.Cursor;

import app.util5.SqlDatabase;

/** Reads of the POI table. */
public final class PoiQueries {

    private PoiQueries() {
    }

    /** The server id (ZIDMTRIP) of the POI with the local id, -1 when unknown. */
    public static int getRemoteId(int poiId, SqlDatabase db) {
        try (Cursor cursor = db.rawQuery("SELECT ZIDMTRIP FROM ZPOI WHERE Z_PK=?", new String[]{String.valueOf(poiId)})) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getInt(0);
            }
        }
        return -1;
    }
}
