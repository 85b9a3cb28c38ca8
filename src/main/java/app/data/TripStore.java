/*
 * Single static lookup from a guide's sku to its id, with no shared state.
 */
package app.data;

import android.database.Cursor;

import app.util5.SqlDatabase;

/** Guide lookups. */
public final class TripStore {

    private TripStore() {
    }

    /** The id of the guide with this sku, or -1. */
    public static int getTripIdByIdentifier(String identifier, SqlDatabase db) {
        if (identifier == null) {
            return -1;
        }
        try (Cursor cursor = db.rawQuery("select zidmtrip from zguide where zsku=? limit 1", new String[]{identifier})) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } catch (RuntimeException ignored) {
        }
        return -1;
    }
}
