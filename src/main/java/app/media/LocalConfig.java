/*
 * An immutable bundle of everything needed to play an item from a location, set in one constructor
 * call with no checks. The lists are kept by reference, not copied.
 */
package app.media;

import android.net.Uri;

import java.util.List;

/** Where and how a media entry plays: its URI, type, DRM, subtitles and end time. */
public final class LocalConfig {

    public final Uri uri;
    public final String mimeType;
    public final DrmConfig drmConfig;
    /**
     * Held as Object, so readers must cast it.
     */
    public final Object adsConfig;
    public final List<?> subtitles;
    public final String customCacheKey;
    public final List<?> items;
    /**
     * How long an image item is shown, in milliseconds.
     */
    public final long imageDurationMs;

    public LocalConfig(Uri uri, String mimeType, DrmConfig drmConfig, Object adsConfig, List<?> subtitles,
                       String customCacheKey, List<?> items, long imageDurationMs) {
        this.uri = uri;
        this.mimeType = mimeType;
        this.drmConfig = drmConfig;
        this.adsConfig = adsConfig;
        this.subtitles = subtitles;
        this.customCacheKey = customCacheKey;
        this.items = items;
        this.imageDurationMs = imageDurationMs;
    }
}
