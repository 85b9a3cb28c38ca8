/*
 * Node type and shared static state for a delayed-work queue: one lock and its condition guard the
 * list, a fixed head node anchors it, and each node holds its successor and its wake-up time.
 */
package app.io;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A node of the delayed-work queue: the queue is a list kept in wake-up order behind the fixed head
 * node; waits go through the shared lock's condition.
 */
public class DatabaseHandle {

    public static final ReentrantLock lock = new ReentrantLock();
    public static final Condition condition = lock.newCondition();
    /** How long an idle waiter waits for work, in milliseconds. */
    public static final long pollMillis = 60_000L;
    /** How long the queue may stay empty before the waiter gives up, in nanoseconds. */
    public static final long timeoutNanos = TimeUnit.MILLISECONDS.toNanos(pollMillis);
    /** The fixed head of the queue. */
    public static DatabaseHandle head = new DatabaseHandle();

    public DatabaseHandle next;
    public long wakeAtNanos;
}
