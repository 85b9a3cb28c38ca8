/*
 * Gives thin helpers for trip role rows: reading the cursor's current row is delegated to
 * TripQueries.readVoyageRole, and the current time is given in seconds.
 */
package tripdetails;

import android.content.Context;
import android.database.Cursor;

import app.trip.model.TripDetails;
import app.trip.query.TripQueries;

/** Reads the main trip role rows of app.trip.data.TripQueries.queryTripRoles. */
public final class TripDetailsReader {

    private TripDetailsReader() {
    }

    /** The trip details of the cursor's current row. */
    public static TripDetails read(Cursor cursor, Context context) {
        return TripQueries.readVoyageRole(cursor, context);
    }

    /** Now, in the unit of the trip role dates: epoch seconds. */
    public static long nowTimestamp() {
        // Integer division drops the milliseconds, e.g. 12_999 ms gives 12 s.
        return System.currentTimeMillis() / 1000L;
    }
}
