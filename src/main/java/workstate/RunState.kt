/*
 * A single read-only flag that work code polls. Implementations decide how it turns false.
 */
package workstate

/**
 * Whether a piece of background work may go on. A stop request turns it false, and long loops
 * check it between steps.
 */
interface RunState {
    val isRunning: Boolean
}
