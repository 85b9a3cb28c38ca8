/*
 * Checked exception for unreadable stored data, carrying a message and the underlying cause.
 */
package datastore;

/** A stored data file could not be read: its content is corrupt. */
public class CorruptionError extends Exception {

    public CorruptionError(String message, Throwable cause) {
        super(message, cause);
    }
}
