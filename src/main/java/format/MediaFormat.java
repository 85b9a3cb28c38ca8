/*
 * Copies a FormatBuilder's values into final fields and prints them in a readable toString.
 */
package format;

import java.util.Collections;
import java.util.List;

/** The format of a media track (here: caption tracks found in a stream). */
public class MediaFormat {

    public final String sampleMimeType;
    public final String language;
    public final int accessibilityChannel;
    public final List<byte[]> initializationData;

    public MediaFormat(FormatBuilder builder) {
        this.sampleMimeType = builder.sampleMimeType;
        this.language = builder.language;
        this.accessibilityChannel = builder.accessibilityChannel;
        // A null list becomes an empty one, so readers never need a null check. A non-null list is
        // wrapped in a read-only view, not copied, so later changes to the builder's list still
        // show through.
        this.initializationData = builder.initializationData == null
                ? Collections.emptyList() : Collections.unmodifiableList(builder.initializationData);
    }

    @Override
    public String toString() {
        return "MediaFormat(" + sampleMimeType + ", " + language + ", channel " + accessibilityChannel + ")";
    }
}
