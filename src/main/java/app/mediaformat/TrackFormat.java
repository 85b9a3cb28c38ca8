/*
 * A mutable holder of a track's sample MIME type, which may be null.
 */
package app.mediaformat;

/** A media track's format (its sample MIME type). */
public class TrackFormat {

    public String sampleMimeType;

    public TrackFormat(String sampleMimeType) {
        this.sampleMimeType = sampleMimeType;
    }
}
