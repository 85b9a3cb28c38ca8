package app.support;

/** A capture session being created, registered in its registry until it is released. */
public class PendingTask {

    public final androidx.appcompat.widget.z_2 registry;
    private volatile boolean released;

    public PendingTask(androidx.appcompat.widget.z_2 registry) {
        this.registry = registry;
        synchronized (registry.c) {
            registry.f.add(this);
        }
    }

    public void release() {
        released = true;
    }

    public boolean isReleased() {
        return released;
    }
}
