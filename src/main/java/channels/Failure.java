/*
 * BoundedChannel.trySend returns this when the queue is full; element keeps the value that was
 * refused.
 */
package channels;

/** The result of a send that the channel could not take right away. */
public final class Failure {

    public final Object element;

    public Failure(Object element) {
        this.element = element;
    }
}
