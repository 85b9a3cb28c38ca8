/*
 * Thin pass-throughs to DatabaseQuery that return SQL text for the tour list queries. The
 * POITRANSLATION, CITYAREA and CITYAREATRANSLATION aliases used by the ColumnSets columns come
 * from these joins, so a query that selects those columns needs them.
 */
package db;

import app.util5.DatabaseQuery;

/** SQL pieces of the tour lists, built on app.util5.DatabaseQuery's joins. */
public final class SqlJoins {

    private SqlJoins() {
    }

    /** POIs whose name or translated name (POITRANSLATION) contains the filter text. */
    public static String filterClause(String filter) {
        // Adds no logic of its own: the filter text goes to DatabaseQuery.searchCondition as
        // given.
        return DatabaseQuery.searchCondition(filter);
    }

    /** POITRANSLATION: the POI's name in the language. */
    public static String translationJoin(String poiIdColumn, String language) {
        return DatabaseQuery.poiTranslationJoin(poiIdColumn, language);
    }

    /** The POI description and/or price-category joins, as asked. */
    public static String tripJoins(boolean withDescription, boolean withPrices) {
        return DatabaseQuery.commonJoins(withDescription, withPrices);
    }

    /** CITYAREA and CITYAREATRANSLATION for the city-area column. */
    public static String cityAreaJoin(String cityAreaIdColumn, String language) {
        return DatabaseQuery.cityAreaTranslationJoin(cityAreaIdColumn, language);
    }
}
