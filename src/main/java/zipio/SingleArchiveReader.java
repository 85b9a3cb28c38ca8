/*
 * Reader for a single zip, or a split zip whose parts are read in order. Reads go to the current
 * part's RandomAccessFile. When a multi-part read comes up short and later parts exist, openSplit
 * swaps in the next part and the read calls itself to fill the rest. The caller must set
 * currentSplitNumber, lastSplitNumber, file and singleByteBuffer first.
 */
package zipio;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;

/**
 * Reads a zip file, or a standard split zip (name.z01, name.z02, ..., name.zip as the last part
 * numbered lastSplitNumber): at the end of one part reading goes on in the next.
 */
public class SingleArchiveReader extends ArchiveReader {

    public int currentSplitNumber;
    public int lastSplitNumber;
    public byte[] singleByteBuffer;
    public File file;
    public boolean multiPart;

    @Override
    public int read() throws IOException {
        int count = read(singleByteBuffer, 0, 1);
        // Masking gives 0..255, so a data byte can never be mistaken for -1.
        return count == -1 ? -1 : singleByteBuffer[0] & 0xFF;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int count = randomAccessFile.read(buffer, offset, length);
        // Short reads also move on to the next part, so a read that spans a part boundary is
        // filled from both parts.
        if (multiPart && (count == -1 || count < length) && currentSplitNumber < lastSplitNumber) {
            openSplit(currentSplitNumber + 1);
            int done = count == -1 ? 0 : count;
            int more = read(buffer, offset + done, length - done);
            // Example: with 10 bytes asked for and 4 left in the part, 4 come from it and 6 from
            // the next part, and 10 is returned. If the next part gives -1, 4 is returned.
            return more == -1 ? (done == 0 ? -1 : done) : done + more;
        }
        return count;
    }

    /** Switches to split part {@code number} (the .zip file for the last one), from its start. */
    public void openSplit(int number) throws IOException {
        // Part numbers count from 0 here: part 0 maps to name.z01, and lastSplitNumber maps to the
        // .zip file itself.
        File part = number == lastSplitNumber ? file : partFile(number);
        // The next part is opened before the old one is closed, so a failed open leaves the
        // current part in place.
        RandomAccessFile next = new RandomAccessFile(part, zipenums.FileMode.READ.getValue());
        randomAccessFile.close();
        randomAccessFile = next;
        currentSplitNumber = number;
    }

    private File partFile(int number) {
        String path = file.getPath();
        // The path is cut at the last dot, so name.zip becomes name. A path without a dot makes
        // substring throw.
        String base = path.substring(0, path.lastIndexOf('.'));
        return new File(base + String.format(Locale.ROOT, ".z%02d", number + 1));
    }
}
