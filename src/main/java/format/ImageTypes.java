/*
 * Brings a MIME type string to one spelling. It trims the string, lower-cases it, then replaces
 * four known aliases.
 */
package format;

import java.util.Locale;

/** MIME type spelling. */
public final class ImageTypes {

    private ImageTypes() {
    }

    /** The canonical spelling of a MIME type: lower case, with the usual aliases replaced. */
    public static String normalize(String mimeType) {
        if (mimeType == null) {
            return null;
        }
        // Locale.ROOT keeps lower-casing the same whatever the device language is.
        String type = mimeType.trim().toLowerCase(Locale.ROOT);
        switch (type) {
            case "audio/x-flac":
                return "audio/flac";
            case "audio/mp3":
                return "audio/mpeg";
            case "audio/x-wav":
                return "audio/wav";
            case "image/jpg":
                return "image/jpeg";
            default:
                // Any other type comes back trimmed and lower-cased: " Image/PNG " gives
                // "image/png".
                return type;
        }
    }
}
