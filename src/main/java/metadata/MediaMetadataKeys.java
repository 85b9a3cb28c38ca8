package metadata;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Value type of each standard media metadata key (android.media.MediaMetadata): 0 long, 1 text,
 * 2 bitmap, 3 rating.
 */
public final class MediaMetadataKeys {

    public static final int TYPE_LONG = 0;
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_BITMAP = 2;
    public static final int TYPE_RATING = 3;

    public static final Map<String, Integer> keyTypes;

    static {
        Map<String, Integer> types = new HashMap<>();
        String prefix = "android.media.metadata.";
        for (String key : new String[]{"TITLE", "ARTIST", "ALBUM", "AUTHOR", "WRITER", "COMPOSER", "COMPILATION",
                "DATE", "GENRE", "ALBUM_ARTIST", "ART_URI", "ALBUM_ART_URI", "DISPLAY_TITLE", "DISPLAY_SUBTITLE",
                "DISPLAY_DESCRIPTION", "DISPLAY_ICON_URI", "MEDIA_ID", "MEDIA_URI"}) {
            types.put(prefix + key, TYPE_TEXT);
        }
        for (String key : new String[]{"DURATION", "YEAR", "TRACK_NUMBER", "NUM_TRACKS", "DISC_NUMBER",
                "BT_FOLDER_TYPE", "ADVERTISEMENT", "DOWNLOAD_STATUS"}) {
            types.put(prefix + key, TYPE_LONG);
        }
        for (String key : new String[]{"ART", "ALBUM_ART", "DISPLAY_ICON"}) {
            types.put(prefix + key, TYPE_BITMAP);
        }
        types.put(prefix + "USER_RATING", TYPE_RATING);
        types.put(prefix + "RATING", TYPE_RATING);
        keyTypes = Collections.unmodifiableMap(types);
    }

    private MediaMetadataKeys() {
    }
}
