/*
 * One query a sync exposes, so that loops can poll it between steps.
 */
package task;

/** A running sync: long loops check it and stop when it no longer runs. */
public interface SyncTask {

    boolean isRunning();
}
