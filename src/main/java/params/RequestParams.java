/*
 * Holds a raw map of parameter values and optional options, and builds a URL-encoded query string
 * from them. When no options are set, it falls back to UTF-8 and drops empty values.
 */
package params;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/** Request parameters and the options they are sent with. */
public class RequestParams {

    public Map values;
    public ParamOptions options;

    public RequestParams() {
    }

    /** The values as a query string ("a=1&b=2"), encoded as the options say. */
    public String toQueryString() throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        // When values is null, the query is empty.
        if (values == null) {
            return "";
        }
        String encoding = options == null ? "UTF-8" : options.encoding;
        for (Object entryObject : values.entrySet()) {
            Map.Entry entry = (Map.Entry) entryObject;
            // A null value counts as empty. Example: {a=1, b=null} with default options gives
            // "a=1"; with keepEmptyValues it gives "a=1&b=". Pair order follows the map's
            // iteration order.
            String value = entry.getValue() == null ? "" : entry.getValue().toString();
            if (value.isEmpty() && (options == null || !options.keepEmptyValues)) {
                continue;
            }
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(URLEncoder.encode(String.valueOf(entry.getKey()), encoding)).append('=')
                    .append(URLEncoder.encode(value, encoding));
        }
        return query.toString();
    }
}
