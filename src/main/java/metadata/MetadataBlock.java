package metadata;

import java.nio.Buffer;

/**
 * A metadata record found in a file's block directory: the buffer it lies in (little-endian),
 * the record's base position, the offset of its 16-bit type, and that type.
 */
public class MetadataBlock {
    public Buffer buffer;
    public int start;
    public int offset;
    public short type;
}
