/*
 * Pairs a fixed limit with a mutable count that starts at 0.
 */
package app.state;

/** A counter with a limit. */
public class CounterHolder {

    public final int limit;
    public int count;

    public CounterHolder(int limit) {
        this.limit = limit;
    }
}
