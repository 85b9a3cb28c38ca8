/*
 * Builds a future that something outside completes, through the completer kept when the future is
 * made.
 */
package futures;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;

import app.ui.MultiCallback;

/**
 * A future whose result is set from outside: the completer handed over when the future is made
 * (by app.ui.MultiCallback.attachCompleter) is kept in {@link #completer}. A MultiCallback whose
 * target is the completer passes a result or failure on to it.
 */
public class FutureChain {

    public CallbackToFutureAdapter.Completer completer;
    public final ListenableFuture<Object> future;

    public FutureChain() {
        // The future is built before this constructor returns, so completer is filled in by the
        // time callers can use this object.
        future = CallbackToFutureAdapter.getFuture(new MultiCallback(this, 0));
    }

    /** A callback completing this future with what it receives. */
    public FutureCallback completingCallback() {
        // Each call makes a new callback aimed at the same completer; the completer keeps only the
        // first outcome and ignores the later ones.
        return new MultiCallback(completer, 0);
    }

    public void addListener(Runnable listener, Executor executor) {
        future.addListener(listener, executor);
    }
}
