package app.binding;

import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import androidx.camera.core.impl.m0_2;
import androidx.camera.core.impl.n0_2;

import java.util.concurrent.Executor;

import app.trip.query.e0_2;

/** An {@link n0_2} image reader over the platform's {@link ImageReader}. */
public class FormBinding implements n0_2 {

    public final ImageReader reader;

    public FormBinding(ImageReader reader) {
        this.reader = reader;
    }

    public FormBinding(int width, int height, int format, int maxImages) {
        this(ImageReader.newInstance(width, height, format, maxImages));
    }

    private static e0_2 wrap(Image image) {
        if (image == null) {
            return null;
        }
        return new e0_2() {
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
    public int C() {
        return reader.getMaxImages();
    }

    @Override
    public e0_2 D() {
        return wrap(reader.acquireLatestImage());
    }

    @Override
    public void H(m0_2 listener, Executor executor) {
        // The platform reader calls back on a handler; the listener runs on the given executor.
        reader.setOnImageAvailableListener(r -> executor.execute(() -> listener.onImageAvailable(this)),
                new Handler(Looper.getMainLooper()));
    }

    @Override
    public e0_2 b() {
        return wrap(reader.acquireNextImage());
    }

    @Override
    public void close() {
        reader.close();
    }

    @Override
    public int e() {
        return reader.getImageFormat();
    }

    @Override
    public void g() {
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
    public Surface n() {
        return reader.getSurface();
    }
}
