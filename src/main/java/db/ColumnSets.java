/*
 * Supplies the projections and the group-by and order-by tail of the tour list queries. The light
 * set fits queries without picture and category joins, and the full set adds two aliases that
 * groupByClause orders by only when light is false. tourColumnsLight must stay declared above
 * tourColumns, because static fields initialise in order and tourColumns reads it.
 */
package db;

import android.database.DatabaseUtils;

import java.util.Arrays;

/** Column lists and ordering of the tour lists (tours of zsubject, one row per tour POI). */
public final class ColumnSets {

    private ColumnSets() {
    }

    /** Columns available with the light joins (no picture, no category translation). */
    public static final String[] tourColumnsLight = {
            "ZPOI.zidmtrip AS _id",
            "ifnull(POITRANSLATION.zname, ZPOI.zname) AS ZA_NAME",
            "zsubject.zidmtrip AS ZA_SUBJECT",
            "zsubject.zmaincolor AS ZA_COLOR",
            "zsubject.zsymbol AS ZA_SYMBOL",
            "ZPOI.zcategory AS ZA_CATEGORY",
            "ifnull(CITYAREATRANSLATION.zname, CITYAREA.zname) AS ZA_CITYAREA",
            "ZPOI.zlatitude", "ZPOI.zlongitude", "ZPOI.zrating"
    };

    /** Full columns: the light ones plus the category name and the picture. */
    public static final String[] tourColumns = withColumn(withColumn(tourColumnsLight,
            "ifnull(CATEGORYTRANSLATION.zname, ZCATEGORY.zname) AS ZA_CATEGORYNAME"),
            "ifnull(zpicture.ZIMAGEFILENAME, ZPOI.ZDEFAULTIMAGEFILENAME) AS ZA_PICTURE");

    /** The columns with one more at the end. */
    public static String[] withColumn(String[] columns, String column) {
        // Copies into an array one element longer, so the input is never changed; tourColumns
        // therefore has ZA_CATEGORYNAME at index 10 and ZA_PICTURE at index 11.
        String[] all = Arrays.copyOf(columns, columns.length + 1);
        all[columns.length] = column;
        return all;
    }

    /**
     * Grouping and order for the sort key: "category" groups by tour and orders by category name
     * (othersLabel for POIs without one; full columns only), "price" by the lowest price (full
     * only), "rating" by rating, anything else by name.
     */
    public static String groupByClause(String sortKey, String othersLabel, boolean light) {
        String byName = " ZA_NAME COLLATE NOCASE ";
        // Keys are compared ignoring case, and a null key falls through to name order; e.g.
        // "Category" with light true also orders by name.
        if (!light && "category".equalsIgnoreCase(sortKey)) {
            // sqlEscapeString quotes the label, so Others becomes 'Others' and POIs without a
            // category sort under that text.
            return "group by _id order by ifnull(ZA_CATEGORYNAME, " + DatabaseUtils.sqlEscapeString(othersLabel)
                    + ") COLLATE NOCASE, " + byName;
        }
        if (!light && "price".equalsIgnoreCase(sortKey)) {
            return "group by _id order by ZA_ZPRICECAT, " + byName;
        }
        if ("rating".equalsIgnoreCase(sortKey)) {
            return "group by _id order by ZPOI.zrating DESC, " + byName;
        }
        return "group by _id order by " + byName;
    }
}
