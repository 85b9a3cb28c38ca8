/*
 * Builds SQL text pieces that callers concatenate into larger queries. Each join helper returns a
 * LEFT JOIN under a fixed alias, so a query can use a given helper only once per alias. Several
 * public methods return exactly the same text as another one. String values pass through quote,
 * while column names, aliases and type ids are inserted as given, without escaping.
 */
package app.util5;

import android.database.Cursor;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteQuery;
import com.velbevik.dao.model.container.travel.TravelItemType;

/**
 * SQL fragments shared by the queries: the trip-item join (ZTI_RELATION), translation joins
 * (ZTRANSLATION rows by model type, model id and language), the bounding-box joins, and a few
 * WHERE pieces. Join fragments start and end with a space so they can be concatenated.
 */
public final class DatabaseQuery {

    private DatabaseQuery() {
    }

    /** Runs a Room query (the WorkManager database). */
    public static Cursor query(RoomDatabase db, SupportSQLiteQuery query, boolean maybeCopy) {
        // Hands the query to Room with no cancellation signal; the caller must close the returned
        // cursor.
        return db.query(query, null);
    }

    static String quote(String value) {
        // Doubles single quotes and wraps the result in quotes: O'Hare becomes 'O''Hare'; a null
        // becomes the text 'null' through String.valueOf.
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    // ---- trip items ----

    /**
     * Joins ZTI_RELATION: the items of the given type that belong to ZVOYAGE and the role of
     * ZTI_TRIPROLE_RELATION.
     */
    public static String tripItemJoin(TravelItemType type) {
        return tripItemJoinAliased("ZVOYAGE", "ZTI_TRIPROLE_RELATION", type);
    }

    /** {@link #tripItemJoin} with other aliases for the voyage and the trip-role tables. */
    public static String tripItemJoinAliased(String voyageAlias, String roleAlias, TravelItemType type) {
        // The ZTRIPROLEID condition ties each item to the role row already present in the query,
        // so roleAlias must name a table joined earlier; e.g. a type with id 3 adds
        // ZTI_RELATION.ZTRIPTYPEID=3.
        return " left join ZTI_RELATION ON ZTI_RELATION.ZVOYAGEID=" + voyageAlias + ".ZIDMTRIP"
                + " AND ZTI_RELATION.ZTRIPROLEID=" + roleAlias + ".ZTRIPROLEID"
                + " AND ZTI_RELATION.ZTRIPTYPEID=" + type.id + " ";
    }

    /** Same join as {@link #tripItemJoin}. */
    public static String buildTypeClause(TravelItemType type) {
        return tripItemJoin(type);
    }

    /** Same join as {@link #tripItemJoin}. */
    public static String buildTypeFilter(TravelItemType type) {
        return tripItemJoin(type);
    }

    // ---- translations ----

    static String translationJoin(String alias, String modelType, String modelIdColumn, String language) {
        // Being a LEFT JOIN, a missing translation leaves the alias columns null instead of
        // dropping the row. modelType goes in between quotes unescaped, and every caller here
        // passes a fixed word; language goes through quote.
        return " LEFT JOIN ZTRANSLATION " + alias + " ON " + alias + ".ZMODELTYPE='" + modelType + "'"
                + " AND " + alias + ".zlanguage=" + quote(language)
                + " AND " + alias + ".zmodelid=" + modelIdColumn + " ";
    }

    /** POITRANSLATION: the POI's name in the language. */
    public static String poiTranslationJoin(String poiIdColumn, String language) {
        return translationJoin("POITRANSLATION", "poi", poiIdColumn, language);
    }

    /** Same join as {@link #poiTranslationJoin}. */
    public static String buildZidClause(String poiIdColumn, String language) {
        return poiTranslationJoin(poiIdColumn, language);
    }

    /** CATEGORYTRANSLATION: the category's name in the language. */
    public static String categoryTranslationJoin(String categoryIdColumn, String language) {
        return translationJoin("CATEGORYTRANSLATION", "category", categoryIdColumn, language);
    }

    /** CITYTRANSLATION: the city's name in the language. */
    public static String cityTranslationJoin(String cityIdColumn, String language) {
        return translationJoin("CITYTRANSLATION", "city", cityIdColumn, language);
    }

    /** CITYAREA (the ZCITY row of the city area) and CITYAREATRANSLATION, its name in the language. */
    public static String cityAreaTranslationJoin(String cityAreaIdColumn, String language) {
        // Both joins key on the same id column: CITYAREA gives the area's ZCITY row and
        // CITYAREATRANSLATION its name, under model type city because areas are ZCITY rows.
        return " LEFT JOIN ZCITY CITYAREA ON CITYAREA.zidmtrip=" + cityAreaIdColumn + " "
                + translationJoin("CITYAREATRANSLATION", "city", cityAreaIdColumn, language);
    }

    /** Same joins as {@link #cityAreaTranslationJoin}. */
    public static String buildCityAreaClause(String cityAreaIdColumn, String language) {
        return cityAreaTranslationJoin(cityAreaIdColumn, language);
    }

    /** GUIDETRANSLATION: the name of zguide in the language. */
    public static String guideTranslationJoin(String language) {
        return translationJoin("GUIDETRANSLATION", "guide", "zguide.zidmtrip", language);
    }

    /** TAGTRANSLATION: the name of the tag TAGTO in the language. */
    public static String tagTranslationJoin(String language) {
        return translationJoin("TAGTRANSLATION", "tag", "TAGTO.zidmtrip", language);
    }

    // ---- bounding boxes (ZBOUNDINGBOX queries) ----

    /** GUIDETRANSLATION for the box's model (a guide box: the guide's name in the language). */
    public static String buildIdFilter(String modelIdColumn, String language) {
        return translationJoin("GUIDETRANSLATION", "guide", modelIdColumn, language);
    }

    /** CITY: the top city of the guide box's guide (names come through the other joins). */
    public static String buildSkuFilter(String modelIdColumn, String language) {
        // ifnull(...,0)<1 keeps cities whose parent region is null, 0 or negative, which are the
        // top-level cities of the guide.
        return " LEFT JOIN ZCITY CITY ON CITY.zguide=" + modelIdColumn + " AND ifnull(CITY.zparentregion,0)<1 ";
    }

    /** CITYTRANSLATION: the name of CITY in the language. */
    public static String buildCityAreaFilter(String language) {
        return cityTranslationJoin("CITY.zidmtrip", language);
    }

    /** CITYAREA: the ZCITY row of a city or city-area box (none for a guide box); no translation needed. */
    public static String buildRegionFilter(String language) {
        // The zmodeltype check leaves the CITYAREA columns null for guide boxes, so only city and
        // city-area boxes get a matching row.
        return " LEFT JOIN ZCITY CITYAREA ON CITYAREA.zidmtrip=ZBOUNDINGBOX.ZMODELID AND ZBOUNDINGBOX.zmodeltype!='guide' ";
    }

    // ---- POI lists ----

    /** The picture of zpicture as "fileName###pictureId" (no picture: "###-1"). */
    public static String pictureColumn() {
        // Both parts are null-safe: a picture row without a file name gives "###id" and no picture
        // row gives "###-1", so the result always contains ### for readers to split on.
        return " ifnull(zpicture.ZIMAGEFILENAME,'') || '###' || ifnull(zpicture.zidmtrip,-1) ";
    }

    /**
     * Joins added at the end of the POI-list joins: the POI description, and the price
     * categories (for min(zpoipricecategory.zprice) AS ZA_ZPRICECAT).
     */
    public static String commonJoins(boolean withDescription, boolean withPrices) {
        // Starts with a space so the result can follow other joins; with both flags false it is
        // blank.
        StringBuilder joins = new StringBuilder(" ");
        if (withDescription) {
            joins.append(" LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.ZPOI=ZPOI.ZIDMTRIP ");
        }
        if (withPrices) {
            joins.append(" LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=zpoi.zidmtrip ");
        }
        return joins.toString();
    }

    /** Same joins as {@link #commonJoins}. */
    public static String buildDefaultOrder(boolean withDescription, boolean withPrices) {
        return commonJoins(withDescription, withPrices);
    }

    /** " AND column=id " for a positive id, else "". */
    public static String buildSubjectFilter(int subjectId, String column) {
        // Example: subjectId 7 and column zsubject.zidmtrip give " AND zsubject.zidmtrip=7 "; 0 or
        // a negative id gives a single space, leaving the WHERE clause unchanged.
        return subjectId > 0 ? " AND " + column + "=" + subjectId + " " : " ";
    }

    /** POIs of the city with this SKU. */
    public static String buildSearchFilter(String citySku) {
        // Has no leading AND, unlike buildSubjectFilter, and refers to the CITY alias, which the
        // query must join.
        return " CITY.ZSKU=" + quote(citySku) + " ";
    }

    /** POIs whose name (or translated name) contains the text. */
    public static String searchCondition(String text) {
        // Quotes in the text are escaped, but % and _ inside it still act as LIKE wildcards; e.g.
        // text ab gives LIKE '%ab%' on both names. Needs the POITRANSLATION join.
        String like = quote("%" + text + "%");
        return " ( ZPOI.ZNAME LIKE " + like + " OR ifnull(POITRANSLATION.zname,'') LIKE " + like + " ) ";
    }
}
