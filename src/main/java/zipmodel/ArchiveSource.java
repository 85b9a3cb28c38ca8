/*
 * Plain description of an archive to open: its file, the multiPart flag and the split options.
 * options starts as an empty Options, so it is not null on a new instance.
 */
package zipmodel;

import java.io.File;

/** An archive to read: its file, whether it is split, and the split options. */
public class ArchiveSource {

    /** Split options: volumeSize is the number of the last split part. */
    public static class Options {
        public int volumeSize;
    }

    public File file;
    public boolean multiPart;
    public Options options = new Options();
}
