/*
 * Turns a blocking send into a Runnable: run waits until the channel has room.
 */
package channels;

/** Sends one value to the block's channel, waiting for room; the continuation slot is unused here. */
public class SuspendRunnable implements Runnable {

    private final SuspendBlock block;
    private final Object element;

    public SuspendRunnable(SuspendBlock block, Object element, Object continuation) {
        this.block = block;
        this.element = element;
    }

    @Override
    public void run() {
        try {
            ((ChannelScope) block).channel.send(element);
        } catch (InterruptedException e) {
            // The interrupt flag is set again before the unchecked rethrow, since run cannot throw
            // InterruptedException.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("send interrupted", e);
        }
    }
}
