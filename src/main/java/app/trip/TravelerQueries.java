/*
 * Picks the traveller id to use: the signed-in user's id when it is positive, otherwise the
 * largest positive ZUSER stored in ZGROUPINFO, otherwise null. The result is a boxed Integer or
 * null.
 */
package app.trip;

import android.database.Cursor;

import app.common.AuthHelper;
import app.util5.SqlDatabase;

/** Reads the traveller the app is used by. */
public final class TravelerQueries {

    private TravelerQueries() {
    }

    /**
     * Id of the traveller whose guides are listed: the signed-in user, else the user the stored
     * group information belongs to; null when there is none.
     */
    public static Object queryTravelers(SqlDatabase db) {
        int userId = AuthHelper.getUserId(db.context);
        // An id of 0 or below counts as not signed in and falls through to the stored group data.
        if (userId > 0) {
            return userId;
        }
        try (Cursor cursor = db.rawQuery("select ZGROUPINFO.ZUSER from ZGROUPINFO where ZGROUPINFO.ZUSER>0 "
                + "order by ZGROUPINFO.ZUSER desc limit 1", null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        }
        return null;
    }
}
