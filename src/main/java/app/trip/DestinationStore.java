/*
 * Holds two pieces of shared state: the destination currently open and the list of the main trip's
 * guide destinations. refreshDestinations rebuilds the list in full and swaps it in as an
 * unmodifiable list in one volatile write, so getDestinations never returns a list that is still
 * being built.
 */
package app.trip;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.util.MapAppUtils;
import app.util5.SqlDatabase;

/** The destination currently opened and the guide destinations of the main trip. */
public final class DestinationStore {

    /** The destination the guide screens show; null when none is open. */
    public static volatile DestinationRecord current;

    /**
     * Starts empty, so getDestinations never returns null, even before the first refresh.
     */
    private static volatile List<DestinationRecord> destinations = Collections.emptyList();

    private DestinationStore() {
    }

    /** Reloads the guide destinations of the main trip, in trip order. */
    public static void refreshDestinations(SqlDatabase db) {
        List<DestinationRecord> list = new ArrayList<>();
        // Only the main trip's destinations with a positive guide id are read, in rowid order; the
        // aliases are the names that the MapAppUtils column readers look up.
        String sql = "select ZTI_DESTINATION.ZGUIDESKU as ZTIDES_ZGUIDESKU, ZTI_DESTINATION.ZID as ZTIDES_ZID, "
                + "ZVOYAGE.ZIDMTRIP as ZVOYAGE_ZIDMTRIP FROM ZTI_TRIPROLE_RELATION "
                + "left join ZVOYAGE ON ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID "
                + "left join ZTI_DESTINATION ON ZTI_DESTINATION.ZVOYAGEID=ZVOYAGE.ZIDMTRIP "
                + "where ZTI_TRIPROLE_RELATION.zismain=1 and ZTI_DESTINATION.ZGUIDEID>0 "
                + "order by ZTI_DESTINATION.rowid asc";
        try (Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor != null && cursor.moveToNext()) {
                DestinationRecord record = new DestinationRecord();
                record.guideSku = MapAppUtils.getStringColumn("ZTIDES_ZGUIDESKU", cursor);
                record.destinationId = MapAppUtils.getIntColumn("ZTIDES_ZID", cursor);
                record.voyageId = MapAppUtils.getIntColumn("ZVOYAGE_ZIDMTRIP", cursor);
                list.add(record);
            }
        } catch (RuntimeException e) {
            // A query failure is logged, and the rows read so far still replace the list.
            android.util.Log.w("DestinationStore", "refreshDestinations", e);
        }
        // The new list replaces the old reference in a single write, so focusPoiId keeps its
        // default of -1 in every record read here.
        destinations = Collections.unmodifiableList(list);
    }

    /** The destinations read by the last {@link #refreshDestinations}. */
    public static List<DestinationRecord> getDestinations() {
        return destinations;
    }
}
