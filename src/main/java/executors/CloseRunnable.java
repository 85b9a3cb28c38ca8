/*
 * A Runnable that closes the image it was given each time it runs.
 */
package executors;

import camera.ImageHandle;

/** Closes an image (kind 5: one that could not be delivered). */
public class CloseRunnable implements Runnable {

    private final ImageHandle image;
    private final int kind;

    public CloseRunnable(ImageHandle image, int kind) {
        this.image = image;
        this.kind = kind;
    }

    @Override
    public void run() {
        image.close();
    }
}
