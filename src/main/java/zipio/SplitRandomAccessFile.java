/*
 * Presents the numbered parts of a split archive as one RandomAccessFile. starts holds each part's
 * offset in the joined file. seek uses it to find the part holding a position, and getFilePointer
 * and length add the offsets back. Reads go to the current part and continue into the next part
 * when it runs short. The superclass is also opened on firstPart, and close shuts it along with
 * the current part.
 */
package zipio;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/** The parts of a numbered split archive read as one file: positions run across all parts in order. */
public class SplitRandomAccessFile extends RandomAccessFile {

    private final File[] parts;
    private final long[] starts;
    private final String mode;
    private RandomAccessFile current;
    private int currentIndex;

    public SplitRandomAccessFile(File firstPart, String mode, File[] parts) throws IOException {
        super(firstPart, mode);
        this.mode = mode;
        this.parts = parts;
        // starts has one more entry than parts: starts[i] is where part i begins, and the last
        // entry is the total length. Example: parts of 100 and 50 bytes give {0, 100, 150}.
        this.starts = new long[parts.length + 1];
        for (int i = 0; i < parts.length; i++) {
            // Part lengths are read once here, so later growth of a part is not seen.
            starts[i + 1] = starts[i] + parts[i].length();
        }
        // Reading begins at part 0, offset 0, which matches currentIndex's default of 0.
        current = new RandomAccessFile(parts[0], mode);
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xFF;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int count = current.read(buffer, offset, length);
        // A short or empty read moves to the next part and fills the rest, as in
        // SingleArchiveReader. The last part's short read is returned as it is.
        if ((count == -1 || count < length) && currentIndex < parts.length - 1) {
            open(currentIndex + 1);
            int done = count == -1 ? 0 : count;
            int more = read(buffer, offset + done, length - done);
            return more == -1 ? (done == 0 ? -1 : done) : done + more;
        }
        return count;
    }

    @Override
    public void seek(long position) throws IOException {
        int index = 0;
        // Example with {0, 100, 150}: position 120 is past 100 but not past 150, giving index 1
        // and an offset of 20 into part 1. Positions at or past the end land in the last part.
        while (index < parts.length - 1 && position >= starts[index + 1]) {
            index++;
        }
        if (index != currentIndex) {
            // Only a different part is reopened. Seeking within the open part reuses it.
            open(index);
        }
        current.seek(position - starts[index]);
    }

    @Override
    public long getFilePointer() throws IOException {
        // The position is the part's offset plus the position inside that part.
        return starts[currentIndex] + current.getFilePointer();
    }

    @Override
    public long length() {
        return starts[parts.length];
    }

    @Override
    public void close() throws IOException {
        current.close();
        // The superclass was opened on firstPart in the constructor, so it is closed here as well.
        super.close();
    }

    private void open(int index) throws IOException {
        current.close();
        current = new RandomAccessFile(parts[index], mode);
        currentIndex = index;
    }
}
