/*
 * Carries the channel that SuspendRunnable sends into; it has no behaviour of its own.
 */
package channels;

/** A block that sends to its channel. */
public class ChannelScope implements SuspendBlock {

    public final BoundedChannel channel;

    public ChannelScope(BoundedChannel channel) {
        this.channel = channel;
    }
}
