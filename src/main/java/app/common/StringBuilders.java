/*
 * Joins strings and numbers with + or StringBuilder appends; a null argument becomes the text
 * "null".
 */
package app.common;

/** String building helpers. */
public final class StringBuilders {

    private StringBuilders() {
    }

    public static String concat(String a, String b, String c) {
        return a + b + c;
    }

    /** prefix + number. */
    public static String prefixed(int number, String prefix) {
        return prefix + number;
    }

    /**
     * The append methods add to the caller's builder and return its whole text, earlier content
     * included: a builder holding "a", appended with 5 and "px", returns "a5px" and keeps that
     * text.
     */
    public static String append(StringBuilder builder, String a, String b) {
        return builder.append(a).append(b).toString();
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    /** builder + number + suffix. */
    public static String append(StringBuilder builder, int number, String suffix) {
        return builder.append(number).append(suffix).toString();
    }

    /** builder + number + suffix. */
    public static String append(StringBuilder builder, long number, String suffix) {
        return builder.append(number).append(suffix).toString();
    }

    /** builder + number + suffix. */
    public static String append(StringBuilder builder, double number, String suffix) {
        // Doubles print in Java's form, so 2 gives "2.0" and 1e7 gives "1.0E7".
        return builder.append(number).append(suffix).toString();
    }

    /** Appends a, b and c to the builder and returns the whole text. */
    public static String appendAll(String a, String b, String c, StringBuilder builder) {
        return builder.append(a).append(b).append(c).toString();
    }
}
