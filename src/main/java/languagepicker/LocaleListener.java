/*
 * The callback interface through which the language picker hands over the chosen Locale.
 */
package languagepicker;

import java.util.Locale;

/** Receives the language picked in the language picker. */
public interface LocaleListener {

    void onLocaleSelected(Locale locale);
}
