/*
 * A Runnable that carries a session, an image and a kind code. run acts only for kind 15, handing
 * the image to the session, and does nothing for any other kind.
 */
package events;

import camera.ImageHandle;
import camera.SessionState;

/** Work on a session and an image. kind 15: deliver the image to the session's consumer. */
public class PairRunnable implements Runnable {

    private final SessionState state;
    private final ImageHandle image;
    private final int kind;

    public PairRunnable(SessionState state, ImageHandle image, int kind) {
        this.state = state;
        this.image = image;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 15) {
            state.deliver(image);
        }
    }
}
