/*
 * Turns text into UTF-8 bytes paired with a content type, the two values a body part's header and
 * content need.
 */
package network;

import java.nio.charset.StandardCharsets;

/** A text part of a request body: UTF-8 bytes and their content type. */
public class TextBody {

    public static final String DEFAULT_CONTENT_TYPE = "text/plain; charset=utf-8";

    public final String contentType;
    public final byte[] bytes;

    /** contentType null gives plain UTF-8 text. */
    public TextBody(String text, String contentType) {
        this.contentType = contentType != null ? contentType : DEFAULT_CONTENT_TYPE;
        // A null text gives an empty byte array, so bytes is never null.
        this.bytes = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
    }
}
