/*
 * A mutable holder: its public fields are set one by one, then build turns them into a
 * MediaFormat.
 */
package format;

import java.util.List;

/** Collects the fields of a media format. */
public class FormatBuilder {

    public String sampleMimeType;
    public String language;
    /** Caption channel (CEA-608: 1-4, CEA-708 service number); -1 when none. */
    public int accessibilityChannel = -1;
    /**
     * May stay null; MediaFormat then stores an empty list.
     */
    public List<byte[]> initializationData;

    public MediaFormat build() {
        return new MediaFormat(this);
    }
}
