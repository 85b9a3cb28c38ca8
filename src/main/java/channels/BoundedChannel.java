/*
 * A thin wrapper over a bounded blocking queue: trySend never waits, while send and receive block.
 */
package channels;

import java.util.concurrent.LinkedBlockingQueue;

/** A channel of values with a fixed capacity. */
public class BoundedChannel {

    private final LinkedBlockingQueue<Object> queue;

    public BoundedChannel(int capacity) {
        // LinkedBlockingQueue rejects a capacity below one with IllegalArgumentException; a null
        // value later throws NullPointerException in every send.
        queue = new LinkedBlockingQueue<>(capacity);
    }

    /** Adds the value if there is room: the value itself, else a {@link Failure}. */
    public Object trySend(Object value) {
        // Callers test the type of the result. With capacity 1 and one value already waiting, the
        // next trySend returns a Failure.
        return queue.offer(value) ? value : new Failure(value);
    }

    /** Adds the value, waiting for room. */
    public void send(Object value) throws InterruptedException {
        queue.put(value);
    }

    /** Takes the next value, waiting for one. */
    public Object receive() throws InterruptedException {
        return queue.take();
    }
}
