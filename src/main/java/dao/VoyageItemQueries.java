/*
 * Removes every ZACTIVEITEM row of a voyage, matching ZVOYAGEID through a bound parameter.
 */
package dao;

import app.util5.SqlDatabase;

/** The voyage's active items (ancillaries, subjects, article categories it turns on). */
public final class VoyageItemQueries {

    private VoyageItemQueries() {
    }

    public static void deleteVoyageItems(int voyageId, SqlDatabase db) {
        db.delete("ZACTIVEITEM", "ZVOYAGEID=?", new String[]{String.valueOf(voyageId)});
    }
}
