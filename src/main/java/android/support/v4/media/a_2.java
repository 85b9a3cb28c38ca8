package android.support.v4.media;

/** String concatenation helpers of the app. */
public final class a_2 {

    private a_2() {
    }

    public static String o(String a, String b, String c) {
        return a + b + c;
    }

    /** prefix + number. */
    public static String f(int number, String prefix) {
        return prefix + number;
    }

    public static String u(StringBuilder builder, String a, String b) {
        return builder.append(a).append(b).toString();
    }

    public static String n(String a, String b) {
        return a + b;
    }

    /** builder + number + suffix. */
    public static String r(StringBuilder builder, int number, String suffix) {
        return builder.append(number).append(suffix).toString();
    }

    /** builder + number + suffix. */
    public static String s(StringBuilder builder, long number, String suffix) {
        return builder.append(number).append(suffix).toString();
    }

    /** builder + number + suffix (issue-12, BoundingBox). */
    public static String q(StringBuilder builder, double number, String suffix) {
        builder.append(number);
        builder.append(suffix);
        return builder.toString();
    }

    /** a + b + c (issue-11). */
    public static String u(String a, String b, String c) {
        return a + b + c;
    }
}
