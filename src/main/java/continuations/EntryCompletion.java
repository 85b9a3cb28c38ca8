/*
 * A Bolts continuation that reports the chain's error, or null on success, to an optional
 * listener. It returns the same task, so later steps see its result unchanged.
 */
package continuations;

import app.util5.ResultListener;
import bolts.Continuation;
import bolts.Task;

/** Tells the listener that the main data file's chain is done, and passes its task on. */
public class EntryCompletion implements Continuation<Object, Task<Object>> {

    private final ResultListener listener;

    public EntryCompletion(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    public Task<Object> then(Task<Object> task) {
        if (listener != null) {
            listener.onCompleted(task.isFaulted() ? task.getError() : null);
        }
        return task;
    }
}
