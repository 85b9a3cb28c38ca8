package sql;

/**
 * Joins and conditions that narrow the guide queries to the selected scope (a comma-separated list
 * of city-area ids; empty for all) and to a category filter (category ids).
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

    /** Keeps only rows whose city-area column is in the scope. */
    public static String cityAreaJoin(String cityAreaColumn, String scope) {
        String ids = ids(scope);
        return ids.isEmpty() ? "" : " inner join (select 1) SCOPE_AREA on " + cityAreaColumn + " in (" + ids + ") ";
    }

    /** Keeps only rows whose place (by id) lies in a city area of the scope. */
    public static String poiIdJoin(String poiIdColumn, String scope) {
        String ids = ids(scope);
        return ids.isEmpty() ? "" : " inner join ZPOI SCOPE_POI on SCOPE_POI.zidmtrip=" + poiIdColumn
                + " and SCOPE_POI.ZCITYAREA in (" + ids + ") ";
    }

    /** A condition keeping places of the filter's categories; "1" (all) for an empty filter. */
    public static String filterCondition(String categoryFilter) {
        String ids = ids(categoryFilter);
        return ids.isEmpty() ? " 1 " : " ZPOI.ZCATEGORY in (" + ids + ") ";
    }
}
