/*
 * Future type that takes completion listeners, each run on an executor.
 */
package futures;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/** A future that runs listeners once it is done. */
public interface ObservableFuture extends Future<Object> {
    void addListener(Runnable listener, Executor executor);
}
