/*
 * Controls image delivery with an atomic closed flag shared by the camera side and the consumer's
 * executor. Callers schedule work through execute and pass images on with deliver. After close,
 * late images are closed instead of passed on, so their buffers go back to the camera.
 */
package camera;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A capture session's delivery of images to its consumer, on the consumer's executor. Once closed,
 * images are no longer delivered.
 */
public class SessionState {

    /** Uses the images. */
    public interface Consumer {
        void onImage(ImageHandle image);
    }

    public final AtomicBoolean closed = new AtomicBoolean(false);
    private final Executor executor;
    private final Consumer consumer;

    public SessionState(Executor executor, Consumer consumer) {
        this.executor = executor;
        this.consumer = consumer;
    }

    /** Runs task on the consumer's executor; runs onRejected instead when the executor refuses it. */
    public void execute(Runnable task, Runnable onRejected) {
        try {
            executor.execute(task);
        } catch (RejectedExecutionException e) {
            // A rejected task, for example on an executor that has shut down, runs onRejected on
            // the calling thread instead.
            onRejected.run();
        }
    }

    /** Hands the image to the consumer, or closes it when the session closed meanwhile. */
    public void deliver(ImageHandle image) {
        if (closed.get()) {
            image.close();
        } else {
            // The consumer then owns the image and must close it itself.
            consumer.onImage(image);
        }
    }

    public void close() {
        closed.set(true);
    }
}
