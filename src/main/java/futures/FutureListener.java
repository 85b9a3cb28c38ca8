/*
 * Listener pair taking a future's result or its error.
 */
package futures;

/** Receives the outcome of a future. */
public interface FutureListener {
    void onSuccess(Object result);

    void onFailure(Throwable error);
}
