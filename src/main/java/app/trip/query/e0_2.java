package app.trip.query;

import android.media.Image;

/** An image taken from an {@link androidx.camera.core.impl.n0_2} reader; close it when done. */
public interface e0_2 extends AutoCloseable {

    /** The platform image. */
    Image getImage();

    @Override
    void close();
}
