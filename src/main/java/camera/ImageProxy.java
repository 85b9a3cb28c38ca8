/*
 * Interface only; close is declared again without a checked exception, so callers need no catch
 * block.
 */
package camera;

import android.media.Image;

/** An image taken from an {@link ImageReaderProxy}; close it when done. */
public interface ImageProxy extends AutoCloseable {

    /** The platform image. */
    Image getImage();

    @Override
    void close();
}
