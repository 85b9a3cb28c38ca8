/*
 * An ordered list of header name-value pairs that allows repeated names. Lookups ignore case, and
 * the newest value wins.
 */
package rpc;

import java.util.ArrayList;
import java.util.List;

/** The headers of a remote call, in the order they were added (a name may repeat). */
public class RpcMetadata {

    private final List<String[]> entries = new ArrayList<>();

    public void put(String name, String value) {
        entries.add(new String[]{name, value});
    }

    /** The last value added under the name, or null. */
    public String get(String name) {
        // Scanning from the end lets a later put override an earlier one: after put("A","1") and
        // put("a","2"), get("A") gives "2".
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (entries.get(i)[0].equalsIgnoreCase(name)) {
                return entries.get(i)[1];
            }
        }
        return null;
    }

    public List<String[]> entries() {
        // Returns a copy of the list, so callers cannot add or remove entries, though the pair
        // arrays themselves are shared.
        return new ArrayList<>(entries);
    }
}
