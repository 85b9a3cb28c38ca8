/*
 * Both fields start null; TrackMetadata copies them when built.
 */
package app.media;

/** Builds a media entry's metadata. */
public class MetadataBuilder {

    /** The media type code, or null when unknown. */
    public Integer typeCode;
    public String title;
}
