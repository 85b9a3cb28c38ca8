/*
 * Small string builders used to assemble the trip SQL. Each method glues its arguments, ints
 * included, into a String or a StringBuilder in the order its body appends them, which is not
 * always the parameter order. Methods that take a builder append to the caller's builder and
 * return that same builder or its text, so several calls can extend one statement. Two of them add
 * translated-name joins from DatabaseQuery, and two wrap columns in ifnull fallbacks.
 */
package com.velbevik.dao.model.container.travel;

/** String building helpers for the trip SQL. */
public final class TravelListUtils {

    private TravelListUtils() {
    }

    /** prefix + id + suffix. */
    public static String concatWithId(int id, String prefix, String suffix) {
        // An int joined with + to a String becomes text: (7, "id=", ";") gives "id=7;", and a null
        // prefix or suffix shows up as "null".
        return prefix + id + suffix;
    }

    /** A builder holding prefix + id + suffix. */
    public static StringBuilder builderWithId(int id, String prefix, String suffix) {
        return new StringBuilder().append(prefix).append(id).append(suffix);
    }

    /** A builder holding a + id1 + b + id2 + c. */
    public static StringBuilder builderWithIds(String a, int id1, String b, String c, int id2) {
        // The text follows the append order, not the parameter order: c is passed before id2 but
        // lands after it, so ("a=", 1, " b=", ";", 2) builds "a=1 b=2;".
        return new StringBuilder().append(a).append(id1).append(b).append(id2).append(c);
    }

    public static String concatParts(String a, String b, String c, String d, String e) {
        return a + b + c + d + e;
    }

    /** Appends the role id and the suffix to the builder and returns the whole text. */
    public static String appendRoleId(TravelRoles role, StringBuilder builder, String suffix) {
        // Appends the role's numeric id, not its name, and changes the caller's builder: with
        // ROLE_APPROVER and ")", a builder holding "in (" ends as "in (6)".
        return builder.append(role.id).append(suffix).toString();
    }

    /** Same as {@link #appendRoleId}. */
    public static String appendAndBuild(TravelRoles role, StringBuilder builder, String suffix) {
        return appendRoleId(role, builder, suffix);
    }

    /** A builder holding prefix + value + suffix. */
    public static StringBuilder startUpdate(int value, String prefix, String suffix) {
        return builderWithId(value, prefix, suffix);
    }

    /** Appends value + middle + id + suffix to the builder. */
    public static StringBuilder appendUpdateClause(StringBuilder builder, int value, String middle, int id, String suffix) {
        // Changes and returns the given builder, so the result can be chained or ignored.
        return builder.append(value).append(middle).append(id).append(suffix);
    }

    public static StringBuilder builderOf(String a, String b) {
        return new StringBuilder().append(a).append(b);
    }

    public static StringBuilder conditionBuilder(int id, String prefix, String suffix) {
        return builderWithId(id, prefix, suffix);
    }

    public static StringBuilder buildTravelFilter(int id, String prefix, String suffix) {
        return builderWithId(id, prefix, suffix);
    }

    public static StringBuilder buildIdClause(int id, String prefix, String suffix) {
        return builderWithId(id, prefix, suffix);
    }

    /**
     * Appends the translated name expression (the translation, else the default name) and the rest of
     * the statement to the builder.
     */
    public static String translatedTestimonialText(String translatedColumn, String defaultColumn, String rest, StringBuilder builder) {
        // Produces ifnull(translated, default), so the default column is used wherever the
        // translation is NULL. The leading and trailing spaces keep the expression apart from
        // neighbouring SQL words. The builder is changed and its full text is returned.
        return builder.append(" ifnull(").append(translatedColumn).append(", ").append(defaultColumn).append(") ")
                .append(rest).toString();
    }

    /** The text form of a trip item id, followed by the suffix. */
    public static String getTravelLabel(int id, String suffix) {
        // Adding an int to a String concatenates here, so (12, "_x") gives "12_x".
        return id + suffix;
    }

    /** The item at index, or the last one when the list is shorter; null for an empty list. */
    public static Object getItem(int index, java.util.List<?> list) {
        // A null list is treated like an empty one.
        if (list == null || list.isEmpty()) {
            return null;
        }
        // Clamps the index into 0..size-1: with three items, index 5 reads item 2 and index -1
        // reads item 0.
        return list.get(Math.max(0, Math.min(index, list.size() - 1)));
    }

    public static String concat3(String a, String b, String c) {
        return a + b + c;
    }

    public static String concat4(String a, String b, String c, String d) {
        return a + b + c + d;
    }

    public static String concat5(String a, String b, String c, String d, String e) {
        return a + b + c + d + e;
    }

    public static StringBuilder builder2(String a, String b) {
        return new StringBuilder().append(a).append(b);
    }

    public static StringBuilder builder3(String a, String b, String c) {
        return new StringBuilder().append(a).append(b).append(c);
    }

    public static StringBuilder builder5(String a, String b, String c, String d, String e) {
        return new StringBuilder().append(a).append(b).append(c).append(d).append(e);
    }

    /** prefix + value + suffix. */
    public static String concatWithInt(int value, String prefix, String suffix) {
        return prefix + value + suffix;
    }

    /** Same as {@link #appendRoleId}. */
    public static String roleIdString(TravelRoles role, StringBuilder builder, String suffix) {
        return appendRoleId(role, builder, suffix);
    }

    /** A builder started with the three parts, in order. */
    public static StringBuilder newBuilder(String a, String b, String c) {
        StringBuilder builder = new StringBuilder();
        builder.append(a);
        builder.append(b);
        builder.append(c);
        return builder;
    }

    /**
     * Appends the joins of a POI list's translated names: CATEGORYTRANSLATION for the category
     * column and CITYAREA / CITYAREATRANSLATION for the city-area column, each in its language.
     */
    public static StringBuilder appendCategoryClause(String categoryColumn, String categoryLanguage,
                                                     String cityAreaColumn, String cityAreaLanguage, StringBuilder builder) {
        // Appends to and returns the caller's builder; the category join comes first, then the
        // city-area joins, both as text from DatabaseQuery.
        return builder.append(app.util5.DatabaseQuery.categoryTranslationJoin(categoryColumn, categoryLanguage))
                .append(app.util5.DatabaseQuery.cityAreaTranslationJoin(cityAreaColumn, cityAreaLanguage));
    }

    /**
     * Appends a picture expression: the picture column when it is set, else the suggested
     * picture's sub-select; then the rest of the SQL.
     */
    public static StringBuilder appendPictureField(String pictureColumn, String suggestedPicture, String suffix,
                                                   StringBuilder builder) {
        // nullif turns an empty picture string into NULL, so ifnull also falls back to the
        // suggested picture in that case. For example ("p", "(select s)", "from t") appends "
        // ifnull(nullif(p,''),(select s)) from t".
        return builder.append(" ifnull(nullif(").append(pictureColumn).append(",''),").append(suggestedPicture)
                .append(") ").append(suffix);
    }

    /**
     * Appends the category translation join (CATEGORYTRANSLATION) and the city-area joins
     * (CITYAREA, CITYAREATRANSLATION) to the builder.
     */
    public static void appendAreaJoins(String categoryIdColumn, String categoryLanguage, String cityAreaIdColumn,
                                       String cityAreaLanguage, StringBuilder builder) {
        // Adds the same joins as appendCategoryClause but returns nothing, so the caller keeps
        // working with its own builder.
        builder.append(app.util5.DatabaseQuery.categoryTranslationJoin(categoryIdColumn, categoryLanguage))
                .append(app.util5.DatabaseQuery.cityAreaTranslationJoin(cityAreaIdColumn, cityAreaLanguage));
    }
}
