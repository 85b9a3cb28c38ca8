package imageparse;

import java.io.IOException;

/**
 * Reads an image header byte by byte (the job of Glide's package-private
 * DefaultImageHeaderParser.Reader, which apps cannot implement).
 */
public interface HeaderReader {

    /** Two bytes, big-endian. */
    int getUInt16() throws IOException;

    /** One unsigned byte. */
    short getUInt8() throws IOException;

    /** Skips up to total bytes; returns how many were skipped. */
    long skip(long total) throws IOException;

    /** Reads up to byteCount bytes into buffer; returns how many were read. */
    int read(int byteCount, byte[] buffer) throws IOException;
}
