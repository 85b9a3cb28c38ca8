/*
 * Copies a MetadataBuilder's type code and title when built.
 */
package app.media;

/** A media entry's metadata. */
public final class TrackMetadata {

    public final Integer typeCode;
    public final String title;

    public TrackMetadata(MetadataBuilder builder) {
        this.typeCode = builder.typeCode;
        this.title = builder.title;
    }
}
