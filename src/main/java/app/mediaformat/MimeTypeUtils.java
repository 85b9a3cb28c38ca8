/*
 * Case-sensitive prefix test: null, "Image/png" and "image" all return false.
 */
package app.mediaformat;

/** MIME type checks. */
public final class MimeTypeUtils {

    private MimeTypeUtils() {
    }

    public static boolean isImage(String mimeType) {
        return mimeType != null && mimeType.startsWith("image/");
    }
}
