/*
 * Adapts the platform ImageReader to the app's ImageReaderProxy interface. Every call passes
 * straight to the wrapped reader. Acquired images are wrapped in an ImageProxy whose close closes
 * the underlying Image. The second constructor creates the reader from width, height, format and a
 * maximum image count.
 */
package app.binding;

import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.util.concurrent.Executor;

import camera.ImageProxy;
import camera.ImageReaderProxy;
import camera.OnImageAvailableListener;

/** An {@link ImageReaderProxy} image reader over the platform's {@link ImageReader}. */
public class FormBinding implements ImageReaderProxy {

    public final ImageReader reader;

    public FormBinding(ImageReader reader) {
        this.reader = reader;
    }

    public FormBinding(int width, int height, int format, int maxImages) {
        this(ImageReader.newInstance(width, height, format, maxImages));
    }

    private static ImageProxy wrap(Image image) {
        // The acquire methods return null when no image is ready, and that passes through as a
        // null proxy rather than a wrapper.
        if (image == null) {
            return null;
        }
        return new ImageProxy() {
            @Override
            public Image getImage() {
                return image;
            }

            @Override
            public void close() {
                image.close();
            }
        };
    }

    @Override
    public int getMaxImages() {
        return reader.getMaxImages();
    }

    @Override
    public ImageProxy acquireLatestImage() {
        return wrap(reader.acquireLatestImage());
    }

    /**
     * The listener is given this wrapper, not the platform reader, so its acquire calls go through
     * wrap.
     */
    @Override
    public void setOnImageAvailableListener(OnImageAvailableListener listener, Executor executor) {
        // The platform reader calls back on a handler; the listener runs on the given executor.
        reader.setOnImageAvailableListener(r -> executor.execute(() -> listener.onImageAvailable(this)),
                new Handler(Looper.getMainLooper()));
    }

    @Override
    public ImageProxy acquireNextImage() {
        return wrap(reader.acquireNextImage());
    }

    @Override
    public void close() {
        reader.close();
    }

    @Override
    public int getImageFormat() {
        return reader.getImageFormat();
    }

    @Override
    public void clearOnImageAvailableListener() {
        // Passing null for both removes the listener together with its handler.
        reader.setOnImageAvailableListener(null, null);
    }

    @Override
    public int getHeight() {
        return reader.getHeight();
    }

    @Override
    public int getWidth() {
        return reader.getWidth();
    }

    @Override
    public Surface getSurface() {
        return reader.getSurface();
    }
}
