/*
 * Builds SQL fragments as strings for the guide queries. The two join helpers just forward to
 * db.SqlJoins. filterCondition turns a comma list into an IN clause through ids, which lets
 * through signed integers only.
 */
package sql;

/**
 * Joins and conditions of the guide queries: the names in the selected scope's language, and a
 * category filter (category ids).
 */
public final class QueryUtils {

    private QueryUtils() {
    }

    /** The ids of a comma-separated list, digits only; "" when there are none. */
    static String ids(String list) {
        if (list == null) {
            return "";
        }
        StringBuilder ids = new StringBuilder();
        // Example: " 12, x, -3,,4" becomes "12,-3,4". Blanks and non-integers are skipped, and
        // commas go only between kept ids.
        for (String part : list.split(",")) {
            String id = part.trim();
            if (!id.isEmpty() && id.matches("-?[0-9]+")) {
                if (ids.length() > 0) {
                    ids.append(',');
                }
                ids.append(id);
            }
        }
        return ids.toString();
    }

    /** The city-area name join in the scope's language (as SqlJoins.cityAreaJoin). */
    public static String cityAreaJoin(String cityAreaColumn, String scope) {
        return db.SqlJoins.cityAreaJoin(cityAreaColumn, scope);
    }

    /** The POITRANSLATION join (place names in the scope's language) that the POI columns read. */
    public static String poiIdJoin(String poiIdColumn, String scope) {
        return db.SqlJoins.translationJoin(poiIdColumn, scope);
    }

    /** A condition keeping places of the filter's categories; "1" (all) for an empty filter. */
    public static String filterCondition(String categoryFilter) {
        String ids = ids(categoryFilter);
        // The spaces around both results let them be pasted between SQL words. " 1 " is true for
        // every row, so an empty or all-invalid filter keeps everything.
        return ids.isEmpty() ? " 1 " : " ZPOI.ZCATEGORY in (" + ids + ") ";
    }
}
