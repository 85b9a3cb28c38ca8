/*
 * Ties one media id to parts that were built separately; the entry only holds references to those
 * parts.
 */
package app.media;

/** A playable media item: id, clipping, local setup (null without a file), live settings and metadata. */
public final class MediaEntry {

    public final String mediaId;
    public final ClipConfig clipConfig;
    /**
     * Readers must check for null before reading uri or mimeType.
     */
    public final LocalConfig localConfig;
    public final LiveConfig liveConfig;
    public final TrackMetadata metadata;
    /**
     * Local entries can share RequestInfo.EMPTY instead of making new empty instances.
     */
    public final RequestInfo requestInfo;

    public MediaEntry(String mediaId, ClipConfig clipConfig, LocalConfig localConfig, LiveConfig liveConfig,
                      TrackMetadata metadata, RequestInfo requestInfo) {
        this.mediaId = mediaId;
        this.clipConfig = clipConfig;
        this.localConfig = localConfig;
        this.liveConfig = liveConfig;
        this.metadata = metadata;
        this.requestInfo = requestInfo;
    }
}
