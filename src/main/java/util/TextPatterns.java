/*
 * Holds a compiled pattern matching whole entries such as "3---###---75", capturing both signed
 * integers.
 */
package util;

import java.util.regex.Pattern;

/** Shared text patterns. */
public final class TextPatterns {

    /** A "type---###---score" safety-score entry. */
    public static final Pattern PATTERN = Pattern.compile("^(-?\\d+)---###---(-?\\d+)$");

    private TextPatterns() {
    }
}
