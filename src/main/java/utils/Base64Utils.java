/*
 * Encodes bytes as single-line Base64.
 */
package utils;

import android.util.Base64;

/** Base64 text of binary payloads, on one line so it fits in a header or a form field. */
public final class Base64Utils {

    private Base64Utils() {
    }

    public static String encode(byte[] bytes) {
        // NO_WRAP leaves out the line breaks that the default flags add every 76 characters.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
