/*
 * A Runnable that takes a finished future's result through TripQueries.getDoneResult and calls
 * exactly one of the listener's onSuccess or onFailure. The kind number only appears in toString.
 */
package runnables;

import java.util.concurrent.ExecutionException;

import app.trip.data.TripQueries;
import futures.FutureListener;
import futures.ObservableFuture;

/** Hands a finished future's value or failure to its listener (kind 14: future callback). */
public class FutureCallbackRunnable implements Runnable {

    private final ObservableFuture future;
    private final FutureListener listener;
    private final int kind;

    public FutureCallbackRunnable(ObservableFuture future, FutureListener listener, int kind) {
        this.future = future;
        this.listener = listener;
        this.kind = kind;
    }

    @Override
    public void run() {
        Object value;
        try {
            value = TripQueries.getDoneResult(future);
        } catch (ExecutionException e) {
            // The cause is passed on, so the listener sees the task's own exception rather than
            // the ExecutionException wrapper. A wrapper without a cause is passed as it is.
            listener.onFailure(e.getCause() != null ? e.getCause() : e);
            return;
        } catch (RuntimeException | Error e) {
            // Unchecked exceptions and errors from reading the result also go to onFailure.
            // onSuccess is called outside the try, so an exception it throws is not reported as a
            // failure.
            listener.onFailure(e);
            return;
        }
        listener.onSuccess(value);
    }

    @Override
    public String toString() {
        return "FutureCallbackRunnable(kind " + kind + ")";
    }
}
