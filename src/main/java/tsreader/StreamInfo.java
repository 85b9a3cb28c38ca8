/*
 * Holds one elementary stream's type, language and raw descriptor bytes; the constructor keeps the
 * given array itself, so later writes to it show here.
 */
package tsreader;

/** An elementary stream of a transport stream: its type, language and descriptor bytes. */
public class StreamInfo {

    public final int streamType;
    public final String language;
    /** The stream's descriptors (tag, length, payload ...) as read from the program map table. */
    public final byte[] descriptorBytes;

    public StreamInfo(int streamType, String language, byte[] descriptorBytes) {
        this.streamType = streamType;
        this.language = language;
        this.descriptorBytes = descriptorBytes;
    }
}
