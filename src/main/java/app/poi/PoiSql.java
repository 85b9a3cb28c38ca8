/*
 * Builds a SQL expression that names the place of a ZVISIT row, preferring the place's translation
 * in a given language and falling back to its own ZPOI name.
 */
package app.poi;

/** SQL expressions about places. */
public final class PoiSql {

    private PoiSql() {
    }

    /**
     * The name of the place a ZVISIT row visits, in the language (its ZTRANSLATION row), else the
     * place's own name. For queries that have ZVISIT in their FROM clause.
     */
    public static String nameColumn(String language) {
        // Doubling each single quote keeps the language inside one SQL string literal, and a null
        // language becomes an empty literal instead of the word null.
        String quoted = "'" + (language == null ? "" : language.replace("'", "''")) + "'";
        // ifnull takes the first non-null of the two scalar subqueries, and a subquery that finds
        // no row yields NULL, so a missing translation falls through to the ZPOI name.
        return "ifnull((SELECT POITRANSLATION.zname FROM ZTRANSLATION POITRANSLATION"
                + " WHERE POITRANSLATION.ZMODELTYPE='poi' AND POITRANSLATION.zlanguage=" + quoted
                + " AND POITRANSLATION.zmodelid=ZVISIT.zpoi),"
                + " (SELECT ZPOI.zname FROM ZPOI WHERE ZPOI.zidmtrip=ZVISIT.zpoi))";
    }
}
