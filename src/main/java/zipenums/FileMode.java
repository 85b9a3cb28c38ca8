/*
 * Maps archive open modes to RandomAccessFile mode strings. READ is read-only. WRITE allows
 * reading and writing and creates the file when it is missing.
 */
package zipenums;

/** Modes to open an archive file in, as RandomAccessFile takes them. */
public enum FileMode {
    READ("r"),
    WRITE("rw");

    private final String value;

    FileMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
