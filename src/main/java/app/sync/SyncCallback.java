/*
 * A cancellation flag for background work: isRunning reports true until cancel is called, and the
 * volatile field lets a cancel made on one thread be seen by the thread that polls it.
 */
package app.sync;

import tasks.BackgroundTask;

/**
 * The background task handed to the trip queries by a screen task (kind 3: the trip screen's
 * delete): the queries go on while it runs, and stop once it is cancelled.
 */
public class SyncCallback implements BackgroundTask {

    public final Object owner;
    public final int kind;
    private volatile boolean cancelled;

    public SyncCallback(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isRunning() {
        return !cancelled;
    }
}
