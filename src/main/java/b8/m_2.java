package b8;

import java.io.IOException;

/**
 * Reads an image header byte by byte (app code under this short name; it does the job of Glide's
 * package-private DefaultImageHeaderParser.Reader, which apps cannot implement).
 */
public interface m_2 {

    /** Two bytes, big-endian. */
    int h() throws IOException;

    /** One unsigned byte. */
    short v() throws IOException;

    /** Skips up to total bytes; returns how many were skipped. */
    long skip(long total) throws IOException;

    /** Reads up to byteCount bytes into buffer; returns how many were read. */
    int z(int byteCount, byte[] buffer) throws IOException;
}
