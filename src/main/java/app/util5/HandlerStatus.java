/*
 * Declares five status values, a to e, in ordinal order.
 */
package app.util5;

/**
 * Status of a kind-14 {@link TaggedHandler}'s work. {@link #e} is the status a new handler starts
 * from; it must be set (the constructor checks it).
 */
public enum HandlerStatus {
    a, b, c, d, e;
}
