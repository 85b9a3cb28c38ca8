/*
 * Keeps the open guide destination in three places at once: the in-memory
 * DestinationStore.current, the ZISSELECTED flag on ZGUIDE, and a private preferences file;
 * opening also clears the cached map bounds. The remaining methods are SQL helpers over the same
 * tables: they read the main trip's name, the current destination id, and the main or selected
 * guide and its name, and they delete guides along with the cities, places and map bounds those
 * guides leave behind. removeOrphans and removeGuideData only find leftovers once removeGuides has
 * deleted the guide rows.
 */
package app.trip;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import java.util.List;

import dao.SkuList;

import app.util5.SqlDatabase;

/** Makes a trip destination the current one for the guide screens, and reads the trip title. */
public final class DestinationOpener {

    /**
     * Name of the preferences file that holds the opened destination, under the keys guide_sku,
     * voyage_id, destination_id and focus_poi_id.
     */
    static final String PREFS = "current_destination";

    private DestinationOpener() {
    }

    /**
     * Opens the destination: it becomes {@link DestinationStore#current}, and is remembered so the
     * guide screens find it again after a restart; its guide becomes the selected one (ZISSELECTED),
     * whose places the place lists show. With reloadList the trip's destination list is read again.
     */
    public static void openDestination(String guideSku, int voyageId, int destinationId, int focusPoiId,
                                       boolean reloadList, SqlDatabase db) {
        DestinationRecord record = new DestinationRecord();
        record.guideSku = guideSku;
        record.voyageId = voyageId;
        record.destinationId = destinationId;
        record.focusPoiId = focusPoiId;
        // Set before any database or preference work, so getCurrentDestinationId sees the new
        // destination even if a later step throws.
        DestinationStore.current = record;
        // The comparison yields 1 for guides with this SKU and 0 for all others, so the old
        // selection is cleared in the same statement.
        db.execSQL("update ZGUIDE set ZISSELECTED = (ZSKU = ?)", new Object[]{guideSku});
        Context context = db.context;
        // Without a context, only the memory and database state change; the bounds reset and the
        // preferences are skipped.
        if (context != null) {
            app.common.FlagStore.of(context).currentBounds = null; // the map box of the destination now open
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // apply writes asynchronously: the values are visible to this process at once but
            // reach disk later.
            prefs.edit()
                    .putString("guide_sku", guideSku)
                    .putInt("voyage_id", voyageId)
                    .putInt("destination_id", destinationId)
                    .putInt("focus_poi_id", focusPoiId)
                    .apply();
        }
        if (reloadList) {
            // Without reloadList, DestinationStore keeps the list it read earlier.
            DestinationStore.refreshDestinations(db);
        }
    }

    /** Name of the main trip, "" when there is none. */
    public static String getTripTitle(SqlDatabase db) {
        // The left join keeps the main-trip row even when it has no matching voyage, and coalesce
        // turns that missing name into "".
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
     * with a guide SKU), as text; "" when none is open (BoundingBox.findCurrent).
     */
    public static String getCurrentDestinationId(SqlDatabase db) {
        DestinationRecord record = DestinationStore.current;
        // A record with no guide SKU, or with a destination id of zero or below, counts as no open
        // guide destination.
        if (record == null || isEmpty(record.guideSku) || record.destinationId <= 0) {
            return "";
        }
        return String.valueOf(record.destinationId);
    }

    /** True for null or "". */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }


    /** Deletes the guides in the quoted sku list ('a','b'). */
    public static void removeGuides(String quotedSkus, SqlDatabase db) {
        // An empty parse returns early, so no IN clause is ever built without values.
        List<String> skus = SkuList.parse(quotedSkus);
        if (skus.isEmpty()) {
            return;
        }
        // The SKUs are bound through the placeholders from SkuList.placeholders, one value per
        // SKU.
        db.delete("ZGUIDE", "zsku in (" + SkuList.placeholders(skus.size()) + ")", skus.toArray(new String[0]));
    }

    /** Deletes cities whose guide is gone, then places whose city is gone. */
    public static void removeOrphans(SqlDatabase db) {
        // Cities go first, so the place delete also catches places whose cities were removed just
        // before.
        db.delete("ZCITY", "ZCITY.zguide not in (select zidmtrip from zguide)");
        db.delete("ZPOI", "ZPOI.zcity not in (select zidmtrip from zcity)");
    }

    /** Deletes the map bounds left by the removed guides. */
    public static void removeGuideData(String quotedSkus, SqlDatabase db) {
        if (SkuList.parse(quotedSkus).isEmpty()) {
            return;
        }
        // The SKU list only decides whether this runs; the delete removes every guide bounding box
        // whose guide no longer exists, not only those of these SKUs.
        db.delete("ZBOUNDINGBOX", "zmodeltype='guide' and zmodelid not in (select zidmtrip from zguide)");
    }


    /** True when the url names no package file (nothing to download). */
    public static boolean isPackageMissing(String url) {
        // Null counts as missing.
        if (url == null) {
            return true;
        }
        String path = url.trim();
        int query = path.indexOf('?');
        if (query >= 0) {
            // The query string is cut off first, so "a/b.zip?v=1" is judged as "a/b.zip".
            path = path.substring(0, query);
        }
        int slash = path.lastIndexOf('/');
        // A path is missing when empty or when it ends in a slash, so "files/" is missing and
        // "files/a.zip" is not; text with no slash counts as a file name.
        return path.isEmpty() || slash == path.length() - 1;
    }


    /**
     * Shared FROM and WHERE tail: the guide named by the main trip when that trip is not a
     * template and names one, otherwise any guide flagged ZISSELECTED; ifnull makes a NULL
     * template flag count as not a template.
     */
    private static final String MAIN_OR_SELECTED_GUIDE = " FROM ZGUIDE LEFT JOIN ZTRIP ON ZTRIP.ZISMAIN=1"
            + " AND ifnull(ZTRIP.ZISTEMPLATE,0)=0 WHERE (ZTRIP.ZGUIDE>0 AND ZGUIDE.ZIDMTRIP=ZTRIP.ZGUIDE)"
            + " OR ((ZTRIP.ZGUIDE IS NULL OR ZTRIP.ZGUIDE<1) AND ZGUIDE.ZISSELECTED=1)";

    /**
     * The guide of the main itinerary (else the selected guide) as {location, guide SKU, guide
     * id}, the location being the name of the guide's first city; null when there is no guide.
     */
    public static Object[] getGuideInfo(SqlDatabase db) {
        // The subquery picks the guide's city with the lowest ZIDMTRIP as its first city, and the
        // outer LIMIT 1 keeps a single guide when several match.
        try (Cursor cursor = db.rawQuery("SELECT (SELECT GUIDECITY.ZNAME FROM ZCITY GUIDECITY WHERE"
                + " GUIDECITY.ZGUIDE=ZGUIDE.ZIDMTRIP ORDER BY GUIDECITY.ZIDMTRIP LIMIT 1), ZGUIDE.ZSKU, ZGUIDE.ZIDMTRIP"
                + MAIN_OR_SELECTED_GUIDE + " LIMIT 1", null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            // A guide with no cities gives "" as its location.
            return new Object[]{cursor.isNull(0) ? "" : cursor.getString(0), cursor.getString(1), cursor.getInt(2)};
        }
    }

    /**
     * The name the itinerary is called after: the selected guide's name when selectedGuide,
     * else the name of the main itinerary's guide (the selected one when it has none); "" when
     * there is no such guide.
     */
    public static String getItineraryName(boolean selectedGuide, SqlDatabase db) {
        // With selectedGuide the main trip is ignored and the flagged guide is read directly;
        // otherwise the main trip's guide takes precedence.
        String sql = selectedGuide
                ? "SELECT ZGUIDE.ZNAME FROM ZGUIDE WHERE ZGUIDE.ZISSELECTED=1 LIMIT 1"
                : "SELECT ZGUIDE.ZNAME" + MAIN_OR_SELECTED_GUIDE + " LIMIT 1";
        try (Cursor cursor = db.rawQuery(sql, null)) {
            // No row and a NULL name both give "".
            if (cursor == null || !cursor.moveToFirst() || cursor.isNull(0)) {
                return "";
            }
            return cursor.getString(0);
        }
    }
}
