package zipio;

/** Reads a numbered split archive (name.zip.001, .002, ...) through one SplitRandomAccessFile. */
public class SplitArchiveReader extends ArchiveReader {
}
