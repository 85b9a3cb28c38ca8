/*
 * Registers itself in the repository's creatingSessions under the repository lock when it is
 * built. release only sets a volatile flag that other threads read through isReleased and leaves
 * the registry untouched.
 */
package app.support;

/** A capture session being created, registered in its registry until it is released. */
public class PendingTask {

    public final camera.CaptureSessionRepository registry;
    private volatile boolean released;

    public PendingTask(camera.CaptureSessionRepository registry) {
        this.registry = registry;
        synchronized (registry.lock) {
            registry.creatingSessions.add(this);
        }
    }

    public void release() {
        released = true;
    }

    public boolean isReleased() {
        return released;
    }
}
