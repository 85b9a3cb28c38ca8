/*
 * An immutable value that pairs an event type code with its time; both are fixed at construction.
 */
package event;

/** A recorded usage event: its type and when it happened (epoch milliseconds). */
public final class UsageEvent {

    public final int type;
    public final long timestamp;

    public UsageEvent(int type, long timestamp) {
        this.type = type;
        this.timestamp = timestamp;
    }
}
