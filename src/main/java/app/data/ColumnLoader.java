/*
 * Builds SQL subqueries that look for a trip feature among the ancillaries of the ZVOYAGE row's
 * group, and reads their results back. existsSql and its aliases give an id or 0. selectSql packs
 * the id, affiliate id and affiliate sub id into one separated text, which loadColumn splits into
 * a FeatureItem. loadAncillaryItem instead runs its own query for the group of the main trip.
 */
package app.data;

import android.content.Context;
import android.database.Cursor;

/**
 * SQL for the features of a trip (ancillaries of the voyage's group, by ZANCILLARY.ZTYPE) and the
 * readers of the columns they give. The expressions are meant inside a query that joins ZVOYAGE.
 */
public final class ColumnLoader {

    /**
     * String.split treats this as a regex, and it contains no regex metacharacters, so it matches
     * literally; if an affiliate id contained it, the split parts would shift.
     */
    static final String SEPARATOR = "---###---";

    private ColumnLoader() {
    }

    private static String quoted(String feature) {
        // Doubles single quotes for SQL text, so kid's becomes 'kid''s'; a null feature becomes
        // 'null'.
        return "'" + String.valueOf(feature).replace("'", "''") + "'";
    }

    private static String featureSubquery(String selected, String feature) {
        // The subquery refers to ZVOYAGE.zgroupid from outside, so it only runs inside a query
        // that has ZVOYAGE in its FROM; limit 1 takes one row when the group has several matching
        // ancillaries.
        return " ( select " + selected + " from ZGROUPANCILLARY "
                + " left join ZANCILLARY on ZANCILLARY.zidmtrip=ZGROUPANCILLARY.zancillary "
                + " and ZANCILLARY.ZISCUSTOM=ZGROUPANCILLARY.ZANCILLARYISCUSTOM "
                + " where ZGROUPANCILLARY.zgroupid=ZVOYAGE.zgroupid and ZANCILLARY.ztype=" + quoted(feature)
                + " limit 1 ) ";
    }

    /** The feature's ancillary id, or 0 when the trip lacks it (used as "expr &gt;0"). */
    public static String existsSql(String feature) {
        // ifnull turns the NULL of a missing row into 0, so a caller tests the expression with >0.
        return " ifnull(" + featureSubquery("ZANCILLARY.zidmtrip", feature) + ", 0) ";
    }

    /** Same as {@link #existsSql}. */
    public static String columnExpression(String feature) {
        return existsSql(feature);
    }

    /** Same as {@link #existsSql}. */
    public static String loadColumn(String feature) {
        return existsSql(feature);
    }

    /** "id---###---affiliate---###---sub affiliate" of the feature, or NULL. */
    public static String selectSql(String feature) {
        // Ancillary 12 with affiliate A and no sub id gives "12---###---A---###---"; the ifnull
        // calls keep a missing affiliate from turning the whole text NULL, while a missing feature
        // still yields NULL.
        return featureSubquery("ZANCILLARY.zidmtrip || '" + SEPARATOR + "' || ifnull(ZANCILLARY.ZAFFILIATE_ID,'') || '"
                + SEPARATOR + "' || ifnull(ZANCILLARY.ZAFFILIATE_SUB_ID,'')", feature);
    }

    /** Reads a column filled by {@link #selectSql}; null when the trip lacks the feature. */
    public static FeatureItem loadColumn(String column, Cursor cursor, Context context) {
        int index = cursor.getColumnIndex(column);
        // A column missing from the cursor (-1) or a NULL value means the trip lacks the feature.
        if (index == -1 || cursor.isNull(index)) {
            return null;
        }
        String value = cursor.getString(index);
        if (value == null || value.isEmpty()) {
            return null;
        }
        // A limit of -1 keeps trailing empty parts, so "12---###---A---###---" splits into "12",
        // "A" and ""; the length checks still guard shorter text.
        String[] parts = value.split(SEPARATOR, -1);
        int id;
        try {
            // A first part that is not a number makes the whole feature read as absent instead of
            // throwing.
            id = Integer.parseInt(parts[0].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return new FeatureItem(id, parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
    }

    /** Same as {@link #loadColumn(String, Cursor, Context)}. */
    public static FeatureItem loadItem(String column, Cursor cursor, Context context) {
        return loadColumn(column, cursor, context);
    }

    /**
     * The active ancillary of the given type (booking_page, claire_chat, zendesk_chat_account, ...)
     * offered to the main trip's group, custom or standard as asked; null when there is none.
     */
    public static app.model.AncillaryItem loadAncillaryItem(String type, boolean custom, app.util5.SqlDatabase db) {
        // Only groups of trips whose role row has zismain=1 are searched; limit 1 takes the first
        // match when several groups or ancillaries fit.
        String sql = "select ZANCILLARY.ZIDMTRIP as ZANC_ZIDMTRIP, ZANCILLARY.ZTYPE as ZANC_ZTYPE, "
                + "ZANCILLARY.ZURL as ZANC_ZURL, ZANCILLARY.ZAFFILIATE_ID as ZANC_ZAFFILIATE_ID "
                + "from ZGROUPANCILLARY left join ZANCILLARY on ZANCILLARY.zidmtrip=ZGROUPANCILLARY.zancillary "
                + "and ZANCILLARY.ZISCUSTOM=ZGROUPANCILLARY.ZANCILLARYISCUSTOM "
                + "where ZANCILLARY.ZTYPE=? and ZANCILLARY.ZISCUSTOM=? and ZGROUPANCILLARY.zgroupid in ( "
                + "select ZVOYAGE.zgroupid FROM ZTI_TRIPROLE_RELATION left join ZVOYAGE ON "
                + "ZVOYAGE.ZIDMTRIP=ZTI_TRIPROLE_RELATION.ZVOYAGEID WHERE ZTI_TRIPROLE_RELATION.zismain=1 ) limit 1";
        // The type and the custom flag are bound as parameters, the flag as "1" or "0";
        // try-with-resources closes the cursor on every path.
        try (Cursor cursor = db.rawQuery(sql, new String[]{type, custom ? "1" : "0"})) {
            if (cursor != null && cursor.moveToFirst()) {
                app.model.AncillaryItem item = new app.model.AncillaryItem();
                // These aliases are defined in the SELECT above, so getColumnIndexOrThrow finds
                // them; only the first row becomes the item.
                item.id = cursor.getInt(cursor.getColumnIndexOrThrow("ZANC_ZIDMTRIP"));
                item.key = cursor.getString(cursor.getColumnIndexOrThrow("ZANC_ZTYPE"));
                item.url = cursor.getString(cursor.getColumnIndexOrThrow("ZANC_ZURL"));
                item.affiliateId = cursor.getString(cursor.getColumnIndexOrThrow("ZANC_ZAFFILIATE_ID"));
                return item;
            }
        }
        return null;
    }
}
