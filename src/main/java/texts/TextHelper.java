/*
 * Two string helpers: reading query parameters from a link, and capitalizing the first letter.
 */
package texts;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Text helpers. */
public final class TextHelper {

    private TextHelper() {
    }

    /** The query parameters of a link, first value of each name. */
    public static Map<String, Object> parseQueryParameters(String link) {
        Map<String, Object> parameters = new LinkedHashMap<>();
        if (link == null) {
            return parameters;
        }
        Uri uri = Uri.parse(link);
        // Uri's query methods throw UnsupportedOperationException on an opaque Uri, such as a
        // mailto: link, so the empty map is returned first.
        if (uri.isOpaque()) {
            return parameters;
        }
        for (String name : uri.getQueryParameterNames()) {
            // getQueryParameter returns the first value, and the LinkedHashMap keeps the names in
            // order: "?a=1&b=2&a=3" gives {a=1, b=2}.
            parameters.put(name, uri.getQueryParameter(name));
        }
        return parameters;
    }

    /** The text with its first letter upper-cased. */
    public static String capitalize(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        // Uses the default locale: "trip" gives "Trip". Null and empty text come back unchanged.
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }
}
