/*
 * Base InputStream over a public RandomAccessFile field, which subclasses or callers must set
 * before use. Reads, seek and close go straight to that file.
 */
package zipio;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/** Reads an archive's bytes from its random-access file. */
public abstract class ArchiveReader extends InputStream {

    public RandomAccessFile randomAccessFile;

    @Override
    public int read() throws IOException {
        // Returns -1 at end of file, as InputStream requires.
        return randomAccessFile.read();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return randomAccessFile.read(buffer, offset, length);
    }

    /** Moves to the absolute position in the archive. */
    public void seek(long position) throws IOException {
        randomAccessFile.seek(position);
    }

    @Override
    public void close() throws IOException {
        // Closing before randomAccessFile is set does nothing.
        if (randomAccessFile != null) {
            randomAccessFile.close();
        }
    }
}
