/*
 * Wraps a platform Image so that closing it more than once does no harm.
 */
package camera;

import android.media.Image;

/** A camera image that must be closed once used, so the camera can reuse its buffer. */
public class ImageHandle implements AutoCloseable {

    private final Image image;
    private boolean closed;

    public ImageHandle(Image image) {
        this.image = image;
    }

    public Image getImage() {
        return image;
    }

    @Override
    public synchronized void close() {
        // The synchronized flag turns any later close, from any thread, into a no-op, so the image
        // is closed exactly once.
        if (!closed) {
            closed = true;
            image.close();
        }
    }
}
