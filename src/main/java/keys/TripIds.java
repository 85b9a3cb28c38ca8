/*
 * Extracts the numeric voyage id from a trip key given either as a number or as text.
 */
package keys;

/** Trip keys: "<voyage id>" or "<voyage id>:<role id>" strings, or numbers. */
public final class TripIds {

    private TripIds() {
    }

    /** The voyage id of a trip key; -1 when it has none. */
    public static int toId(Object tripKey) {
        // Numbers are truncated by intValue, so 12.9 gives 12.
        if (tripKey instanceof Number) {
            return ((Number) tripKey).intValue();
        }
        if (tripKey == null) {
            return -1;
        }
        String text = tripKey.toString().trim();
        // Only the part before the first colon counts: "123:4" gives 123, while "abc" or ":4"
        // gives -1.
        int colon = text.indexOf(':');
        if (colon >= 0) {
            text = text.substring(0, colon);
        }
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
