package app.data;

import android.database.Cursor;

import app.util5.SqlDatabase;

/** What the itinerary is about: the guide of the main trip, or the guide the user selected. */
public final class DestinationOpener {

    private static final String MAIN_OR_SELECTED_GUIDE = " FROM ZGUIDE LEFT JOIN ZTRIP ON ZTRIP.ZISMAIN=1"
            + " AND ifnull(ZTRIP.ZISTEMPLATE,0)=0 WHERE (ZTRIP.ZGUIDE>0 AND ZGUIDE.ZIDMTRIP=ZTRIP.ZGUIDE)"
            + " OR ((ZTRIP.ZGUIDE IS NULL OR ZTRIP.ZGUIDE<1) AND ZGUIDE.ZISSELECTED=1)";

    private DestinationOpener() {
    }

    /**
     * The guide of the main itinerary (else the selected guide) as {location, guide SKU, guide
     * id}, the location being the name of the guide's first city; null when there is no guide.
     */
    public static Object[] getGuideInfo(SqlDatabase db) {
        try (Cursor cursor = db.rawQuery("SELECT (SELECT GUIDECITY.ZNAME FROM ZCITY GUIDECITY WHERE"
                + " GUIDECITY.ZGUIDE=ZGUIDE.ZIDMTRIP ORDER BY GUIDECITY.ZIDMTRIP LIMIT 1), ZGUIDE.ZSKU, ZGUIDE.ZIDMTRIP"
                + MAIN_OR_SELECTED_GUIDE + " LIMIT 1", null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            return new Object[]{cursor.isNull(0) ? "" : cursor.getString(0), cursor.getString(1), cursor.getInt(2)};
        }
    }

    /**
     * The name the itinerary is called after: the selected guide's name when selectedGuide,
     * else the name of the main itinerary's guide (the selected one when it has none); "" when
     * there is no such guide.
     */
    public static String getItineraryName(boolean selectedGuide, SqlDatabase db) {
        String sql = selectedGuide
                ? "SELECT ZGUIDE.ZNAME FROM ZGUIDE WHERE ZGUIDE.ZISSELECTED=1 LIMIT 1"
                : "SELECT ZGUIDE.ZNAME" + MAIN_OR_SELECTED_GUIDE + " LIMIT 1";
        try (Cursor cursor = db.rawQuery(sql, null)) {
            if (cursor == null || !cursor.moveToFirst() || cursor.isNull(0)) {
                return "";
            }
            return cursor.getString(0);
        }
    }
}
