package androidx.camera.core.impl;

import android.view.Surface;

import java.util.concurrent.Executor;

import app.trip.query.e0_2;

/**
 * An image reader (the app's own interface under this package name, shaped like an image-reader
 * proxy): C the maximum number of images, D the latest image, H sets the image-available listener,
 * b the next image, e the image format, g clears the listener, n the input surface.
 */
public interface n0_2 {

    int C();

    e0_2 D();

    void H(m0_2 listener, Executor executor);

    e0_2 b();

    void close();

    int e();

    void g();

    int getHeight();

    int getWidth();

    Surface n();
}
