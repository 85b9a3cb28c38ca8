/*
 * Interface only, with the same methods as the platform image reader, so one reader can wrap
 * another and pass itself to listeners, as ForwardingImageListener does.
 */
package camera;

import android.view.Surface;

import java.util.concurrent.Executor;

/** An image reader: images are taken from it, and a listener is told when one can be taken. */
public interface ImageReaderProxy {

    int getMaxImages();

    ImageProxy acquireLatestImage();

    void setOnImageAvailableListener(OnImageAvailableListener listener, Executor executor);

    ImageProxy acquireNextImage();

    void close();

    int getImageFormat();

    void clearOnImageAvailableListener();

    int getHeight();

    int getWidth();

    Surface getSurface();
}
