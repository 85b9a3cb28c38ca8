/*
 * A future that is done from the moment it is made. Its value never changes, get never blocks, and
 * cancelling never succeeds.
 */
package futures;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/** A future that already holds its value. */
public class CompletedFuture implements ObservableFuture {

    /** The completed future of null. */
    public static final CompletedFuture EMPTY = new CompletedFuture(null);

    private final Object value;

    public CompletedFuture(Object value) {
        this.value = value;
    }

    @Override
    public void addListener(Runnable listener, Executor executor) {
        // The future is already done, so the listener is handed to the executor at once and never
        // queued.
        executor.execute(listener);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public Object get() {
        return value;
    }

    @Override
    public Object get(long timeout, TimeUnit unit) {
        // Returns at once; the timeout is ignored because there is nothing to wait for.
        return value;
    }

    @Override
    public String toString() {
        return super.toString() + "[status=SUCCESS, result=[" + value + "]]";
    }
}
