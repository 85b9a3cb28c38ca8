/*
 * A one-method listener interface; implementers decide what to do after a reset.
 */
package callbacks;

/** Told when a view or a store has been reset to its initial state. */
public interface ResetCallback {

    void onReset();
}
