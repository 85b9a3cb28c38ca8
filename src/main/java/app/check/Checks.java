/*
 * Guards that throw unchecked exceptions when a condition is false: IllegalArgumentException for
 * arguments and IllegalStateException for state, with a message only in checkState.
 */
package app.check;

/** Argument and state checks. */
public final class Checks {

    private Checks() {
    }

    /**
     * Throws with no message, so only the stack trace shows which check failed.
     */
    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    /** Fails with IllegalStateException when the state is wrong. */
    public static void state(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }

    /** Throws IllegalStateException with the message when the state does not hold. */
    public static void checkState(boolean expression, String message) {
        if (!expression) {
            throw new IllegalStateException(message);
        }
    }
}
