package channels;

/** A block of work that sends values to a channel. */
public interface SuspendBlock {
}
