/*
 * Runs a block synchronously on the calling thread; any exception it throws reaches the caller
 * directly.
 */
package coroutines;

/** Runs blocking work on the calling thread. */
public final class CoroutineBuilders {

    private CoroutineBuilders() {
    }

    /** Runs the block here and returns when it is done. */
    public static void runBlocking(Runnable block) {
        block.run();
    }
}
