/*
 * Static entry point that turns one column of a cursor row into a FeatureItem by handing the
 * column, cursor and context to ColumnLoader.loadItem.
 */
package dao;

import android.content.Context;
import android.database.Cursor;

import app.data.ColumnLoader;
import app.data.FeatureItem;

/** Reads the flight-status sharing feature of a trip row. */
public final class FlightStatusReader {

    private FlightStatusReader() {
    }

    public static FeatureItem read(String column, Cursor cursor, Context context) {
        return ColumnLoader.loadItem(column, cursor, context);
    }
}
