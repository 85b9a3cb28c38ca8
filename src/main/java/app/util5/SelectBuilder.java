/*
 * Holds SELECT lists as constant arrays whose aliases (ZA_*, ZSUBJECT_*, _id and others) are the
 * names the cursor readers look up, plus helpers that turn arrays into SQL text and build the
 * group-by and order-by tail of POI lists. A list is passed to SqlDatabase.query or joined with
 * join, then combined with DatabaseQuery joins that supply the tables the columns refer to. The
 * order clauses refer to output aliases such as ZA_ZNAME, so they work only together with these
 * lists.
 */
package app.util5;

/**
 * Column lists (with the aliases the cursor readers use) and SELECT-list helpers.
 * POI-list columns need ZPOI, zsubject, CITY and POITRANSLATION in the query
 * (DatabaseQuery.poiTranslationJoin / buildZidClause); everything else they read through
 * sub-selects.
 */
public final class SelectBuilder {

    private SelectBuilder() {
    }

    /** Visits of the main trip (itinerary sync): visit keys and the POI's three ids. */
    public static final String[] columns = {
            "ZVISIT.Z_PK as ZVISIT_Z_PK",
            "ZVISIT.ZDAYNUMBER as ZVISIT_ZDAYNUMBER",
            "ZVISIT.ZORDERINPERIOD as ZVISIT_ZORDERINPERIOD",
            "ZVISIT.ZPERIODTYPE as ZVISIT_ZPERIODTYPE",
            "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
            "ZPOI.ZIDSHARE as ZA_ZIDSHARE",
            "ZPOI.ZIDLOCAL as ZA_ZIDLOCAL"
    };

    /** Rows of ZDELETEDOBJECTS. */
    public static final String[] DELETED_OBJECT_COLUMNS = {
            "ZDELETEDOBJECTS.ZOBJECTSHAREID as ZDELETEDOBJECTS_ZOBJECTSHAREID",
            "ZDELETEDOBJECTS.ZOBJECTCLASS as ZDELETEDOBJECTS_ZOBJECTCLASS"
    };

    /** The three ids of a ZPOI row. */
    public static final String[] POI_ID_COLUMNS = {
            "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
            "ZPOI.ZIDSHARE as ZA_ZIDSHARE",
            "ZPOI.ZIDLOCAL as ZA_ZIDLOCAL"
    };

    /**
     * Counts visits of this POI in trips with ZISMAIN=1, so ZA_ZUSEDINTRIP is 0 when the POI is in
     * no main trip and otherwise the number of such visits; it refers to the outer ZPOI row, so it
     * works only inside a query over ZPOI.
     */
    private static final String USED_IN_MAIN_TRIP =
            "(select count(*) from ZVISIT USEDVISIT left join ZTRIP USEDTRIP ON USEDTRIP.Z_PK=USEDVISIT.ZTRIP "
                    + " where USEDTRIP.ZISMAIN=1 and USEDVISIT.ZPOI=ZPOI.ZIDMTRIP)";

    /** A POI-list row without category, picture or price joins. */
    public static final String[] LIMITED_COLUMNS = {
            "ZPOI.Z_PK as _id",
            "coalesce(nullif(POITRANSLATION.zname,''), ZPOI.ZNAME) as ZA_ZNAME",
            "ZPOI.ZRATING as ZA_ZRATING",
            "(select ifnull(LISTPICTURE.ZIMAGEFILENAME,'') || '###' || LISTPICTURE.ZIDMTRIP from ZPICTURE LISTPICTURE where LISTPICTURE.ZIDMTRIP=ZPOI.ZPICTURE and ZPOI.ZPICTURE>0 limit 1) as ZA_ZPICTURE",
            "(select LISTCATEGORY.ZNAME from ZCATEGORY LISTCATEGORY where LISTCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY limit 1) as ZCATEGORY_ZNAME",
            "zsubject.zidmtrip as ZSUBJECT_ZIDMTRIP",
            "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
            "ZPOI.ZIDSHARE as ZA_ZIDSHARE",
            "ZPOI.ZFAVORITE as ZA_ZFAVORITE",
            "zsubject.zsymbol as ZSYMBOL",
            "zsubject.ztype as ZSUBJECT_ZTYPE",
            "ZPOI.ZPICTURE as ZA_ZPICTURE_IDMTRIP",
            "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
            "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE"
    };

    /** {@link #LIMITED_COLUMNS} plus the city's SKU and the city area's name. */
    public static final String[] LIMITED_SPECIAL_COLUMNS = concat(LIMITED_COLUMNS, new String[]{
            "CITY.ZSKU as ZCITY_ZSKU",
            "(select LISTAREA.ZNAME from ZCITY LISTAREA where LISTAREA.ZIDMTRIP=ZPOI.ZCITYAREA limit 1) as ZCITYAREA_ZNAME"
    });

    /** A full POI-list row (the columns of the POI-list cursors). */
    public static final String[] POI_LIST_COLUMNS = {
            "ZPOI.Z_PK as _id",
            "coalesce(nullif(POITRANSLATION.zname,''), ZPOI.ZNAME) as ZA_ZNAME",
            "ZPOI.ZRATING as ZA_ZRATING",
            "(select ifnull(LISTPICTURE.ZIMAGEFILENAME,'') || '###' || LISTPICTURE.ZIDMTRIP from ZPICTURE LISTPICTURE where LISTPICTURE.ZIDMTRIP=ZPOI.ZPICTURE and ZPOI.ZPICTURE>0 limit 1) as ZA_ZPICTURE",
            "ZPOI.ZPRICERANGE as ZA_ZPRICERANGE",
            "(select LISTCATEGORY.ZNAME from ZCATEGORY LISTCATEGORY where LISTCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY limit 1) as ZCATEGORY_ZNAME",
            USED_IN_MAIN_TRIP + " as ZA_ZUSEDINTRIP",
            "zsubject.zidmtrip as ZSUBJECT_ZIDMTRIP",
            "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
            "ZPOI.ZIDSHARE as ZA_ZIDSHARE",
            "ZPOI.ZFAVORITE as ZA_ZFAVORITE",
            "(select LISTAREA.ZNAME from ZCITY LISTAREA where LISTAREA.ZIDMTRIP=ZPOI.ZCITYAREA limit 1) as ZCITYAREA_ZNAME",
            "ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY",
            "ZPOI.ZFEATURED as ZA_ZFEATURED",
            "zsubject.zsymbol as ZSYMBOL",
            "zsubject.ZSHOWPICTURE as ZSHOW_PICTURE",
            "zsubject.ztype as ZSUBJECT_ZTYPE",
            "ZPOI.ZPICTURE as ZA_ZPICTURE_IDMTRIP",
            "(select count(*) from ZVISIT USEDVISIT left join ZTRIP USEDTRIP ON USEDTRIP.Z_PK=USEDVISIT.ZTRIP "
                    + " where USEDTRIP.ZISMAIN=1 and USEDVISIT.ZPOI=ZPOI.ZIDMTRIP and USEDVISIT.ZPERIODTYPE=USEDTRIP.ZCURRENTPERIOD) as ZA_ZUSEDINTRIP_IN_CURRENT_DAY_PERIOD",
            "zsubject.ZMAINCOLOR as ZA_MAINCOLOR",
            "CITY.ZSKU as ZCITY_ZSKU",
            "ZPOI.ZLATITUDE as ZA_ZLATITUDE",
            "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE"
    };

    /** POI-list row with the lowest price (needs the zpoipricecategory join and a group by). */
    public static final String[] POI_COLUMNS = buildColumns(POI_LIST_COLUMNS, "min(zpoipricecategory.zprice) AS ZA_ZPRICECAT");

    /** Same as {@link #POI_COLUMNS}. */
    public static final String[] poiColumns = POI_COLUMNS;

    // ---- SELECT-list helpers ----

    /** The columns joined by ", ". */
    public static String join(String[] columns) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
            // The separator goes before every column except the first; an empty array gives an
            // empty string.
            if (i > 0) {
                out.append(", ");
            }
            out.append(columns[i]);
        }
        return out.toString();
    }

    /**
     * joinColumns, selectColumns and buildSelectColumns all return exactly what join returns.
     */
    public static String joinColumns(String[] columns) {
        return join(columns);
    }

    public static String joinColumns(String first, String... rest) {
        // first is put in front of rest: joinColumns("a", "b", "c") gives "a, b, c".
        return join(concat(new String[]{first}, rest));
    }

    public static String selectColumns(String[] columns) {
        return join(columns);
    }

    public static String buildSelectColumns(String[] columns) {
        return join(columns);
    }

    /** first followed by second. */
    public static String[] concat(String[] first, String[] second) {
        // Sized to both lengths; a null array on either side throws NullPointerException.
        String[] out = new String[first.length + second.length];
        System.arraycopy(first, 0, out, 0, first.length);
        System.arraycopy(second, 0, out, first.length, second.length);
        return out;
    }

    /** columns followed by the extra columns. */
    public static String[] buildColumns(String[] columns, String... extra) {
        // Builds POI_COLUMNS when the class loads, so the extra columns come after all of
        // POI_LIST_COLUMNS and the existing columns keep their positions.
        return concat(columns, extra);
    }

    public static String coalesce(String first, String second) {
        // Plain text templating: coalesce("a", "'x'") gives coalesce(a, 'x'); arguments are not
        // quoted, so literal strings must be passed already quoted.
        return "coalesce(" + first + ", " + second + ")";
    }

    public static String ifNull(String value, String fallback) {
        return "ifnull(" + value + ", " + fallback + ")";
    }

    /** The POI's name, translated when POITRANSLATION has it, as ZA_ZNAME. */
    public static String nameColumn() {
        // nullif turns an empty translation into null, so an empty POITRANSLATION name falls back
        // to ZPOI.ZNAME just like a missing one.
        return " coalesce(nullif(POITRANSLATION.zname,''), ZPOI.ZNAME) as ZA_ZNAME ";
    }

    // ---- grouping and order of POI lists ----

    private static String categoryOrder() {
        // POIs without a category come last (the list shows them under the "Others" label).
        return " case when ifnull(ZCATEGORY_ZNAME,'')='' then 1 else 0 end asc, ZCATEGORY_ZNAME collate nocase asc ";
    }

    /**
     * " group by _id order by ..." for a POI list: by rating ("rating", "popularity"), by price
     * ("price", not for the limited lists), by category ("category", POIs without one last), or
     * by name.
     */
    public static String buildGroupBy(String sortKey, String othersLabel, boolean limited) {
        // Null means default ordering; keys are lower-cased with Locale.ROOT so "Rating" and
        // "RATING" match whatever the device locale is.
        String key = sortKey == null ? "" : sortKey.toLowerCase(java.util.Locale.ROOT);
        String order;
        if (key.equals("rating") || key.equals("popularity")) {
            order = " ZA_ZRATING desc, ZA_ZNAME collate nocase asc ";
        } else if (key.equals("price") && !limited) {
            order = " ZA_ZPRICECAT asc, ZA_ZNAME collate nocase asc ";
        } else if (key.equals("category")) {
            order = categoryOrder() + ", ZA_ZNAME collate nocase asc ";
        } else {
            order = " ZA_ZNAME collate nocase asc ";
        }
        // group by _id folds the rows that one-to-many joins such as zpoipricecategory multiply
        // into one row per POI, so min(zprice) is taken per POI.
        return " group by _id order by " + order;
    }

    /**
     * As {@link #buildGroupBy}, with "distance" ordering by the distance to (latitude, longitude)
     * when a location is known.
     */
    public static String sortCondition(String sortKey, double latitude, double longitude, boolean hasLocation,
                                       String othersLabel, boolean limited) {
        if ("distance".equalsIgnoreCase(sortKey) && hasLocation) {
            // a degree of longitude is cos(latitude) times as long as a degree of latitude
            double scale = Math.cos(Math.toRadians(latitude));
            // Squared flat-earth distance, with no square root because only the order matters: the
            // longitude difference is weighted by cos² of the latitude, e.g. at latitude 60 the
            // weight is 0.25, so a degree east counts as a quarter of a degree north. The numbers
            // go into the SQL as Java double text, not as bound arguments.
            return " group by _id order by ((ZPOI.ZLATITUDE - (" + latitude + ")) * (ZPOI.ZLATITUDE - (" + latitude
                    + ")) + (ZPOI.ZLONGITUDE - (" + longitude + ")) * (ZPOI.ZLONGITUDE - (" + longitude + ")) * "
                    + scale * scale + ") asc ";
        }
        // Without a location, "distance" is not one of buildGroupBy's keys, so the list falls back
        // to name order.
        return buildGroupBy(sortKey, othersLabel, limited);
    }

    /**
     * The category filter of a POI list, then its group by / order by: no filter keeps all
     * POIs; the "Others" label keeps POIs without a category; any other value keeps POIs of that
     * category.
     */
    public static String buildOthersCondition(String categoryFilter, String othersLabel, boolean limited) {
        String condition = "";
        if (categoryFilter != null && !categoryFilter.isEmpty()) {
            String category = "(select FILTERCATEGORY.ZNAME from ZCATEGORY FILTERCATEGORY where FILTERCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY limit 1)";
            // Matching othersLabel keeps POIs whose category name is null or empty; any other
            // value must equal the category name exactly after quote escaping.
            condition = categoryFilter.equals(othersLabel)
                    ? " AND ifnull(" + category + ",'')='' "
                    : " AND " + category + "=" + DatabaseQuery.quote(categoryFilter) + " ";
        }
        // A null sort key always gives name order; e.g. filter Museums gives " AND (select
        // ...)='Museums'  group by _id order by ZA_ZNAME collate nocase asc ".
        return condition + buildGroupBy(null, othersLabel, limited);
    }
}
