/*
 * Pins number formatting for requests to the US locale; both fields name the same Locale.
 */
package config;

import java.util.Locale;

/** Locale used to format numbers into request URLs and bodies (ASCII digits). */
public final class Formats {

    public static final Locale LOCALE = Locale.US;
    public static final Locale locale = LOCALE;

    private Formats() {
    }
}
