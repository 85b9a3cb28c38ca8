/*
 * IOException with a fixed message, thrown when a stream runs out early.
 */
package imageparse;

import java.io.IOException;

/** The header stream ended before the bytes asked for (thrown by {@link HeaderReader} readers). */
public class EndOfFileException extends IOException {

    public EndOfFileException() {
        super("Unexpectedly reached end of a file");
    }
}
