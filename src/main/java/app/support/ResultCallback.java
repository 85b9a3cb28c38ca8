/*
 * Receives either the result object or the error of an asynchronous operation.
 */
package app.support;

/** Outcome of an asynchronous operation. */
public interface ResultCallback {

    void onSuccess(Object result);

    void onFailure(Throwable error);
}
