package app.common;

/** String building helpers. */
public final class StringBuilders {

    private StringBuilders() {
    }

    /** Appends a, b and c to the builder and returns the whole text. */
    public static String appendAll(String a, String b, String c, StringBuilder builder) {
        return builder.append(a).append(b).append(c).toString();
    }
}
