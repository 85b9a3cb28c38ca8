/*
 * headerMap starts as an immutable empty map, so it must be replaced, not filled, before headers
 * are added.
 */
package app.httpcache;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** A cached response: body and headers (as a list, or only as a map in older entries). */
public class CacheEntry {

    public byte[] data;
    public List<HeaderPair> headerList;
    public Map<String, String> headerMap = Collections.emptyMap();
}
