/*
 * A database task that deletes the ZPOI row whose primary key is poiId when SqlDatabase executes
 * it.
 */
package queries;

import app.util5.SqlDatabase;

/** Removes a user's POI (an accommodation) from the device. */
public class UserPoiQueries implements SqlDatabase.Task {

    public final int poiId;

    public UserPoiQueries(int poiId) {
        this.poiId = poiId;
    }

    @Override
    public void execute(SqlDatabase db) {
        db.execSQL("DELETE FROM ZPOI WHERE Z_PK=?", new Object[]{poiId});
    }
}
