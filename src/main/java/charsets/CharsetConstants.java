/*
 * Holds constants only: one shared Charset and a private constructor, so the class is never
 * instantiated.
 */
package charsets;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Charsets used to read stream texts. */
public final class CharsetConstants {

    /** Text in stream descriptors (language codes, names) is read as UTF-8. */
    public static final Charset defaultCharset = StandardCharsets.UTF_8;

    private CharsetConstants() {
    }
}
