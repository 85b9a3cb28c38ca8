/*
 * A listener that is told when a task begins and when it ends.
 */
package app.callbacks;

/** Told when a task starts and when it has finished, to show and hide its progress. */
public interface ProgressListener {

    void onTaskStarted();

    void onTaskFinished();
}
