/*
 * Static helpers for building strings, where a null input becomes the text "null" instead of
 * throwing.
 */
package app.text;

/** String building helpers. */
public final class PathBuilder {

    private PathBuilder() {
    }

    /** A builder that starts with the given text. */
    public static StringBuilder newBuilder(String start) {
        // A null start gives a builder holding "null", the same text StringBuilder.append writes
        // for null.
        return new StringBuilder(start == null ? "null" : start);
    }

    /** a followed by b (used for storage keys such as "debug_test/" + name). */
    public static String concat(String a, String b) {
        // String.valueOf keeps a null a from throwing, so concat(null, "x") gives "nullx".
        return String.valueOf(a) + b;
    }

    /** Appends dir, separator and name to the builder and returns the whole text. */
    public static String joinPath(String dir, String separator, String name, StringBuilder builder) {
        return builder.append(dir).append(separator).append(name).toString();
    }

    /** A builder that starts with the given path or SQL text. */
    public static StringBuilder buildPath(String start) {
        return newBuilder(start);
    }
}
