/*
 * Listener told when a view is swiped away, along with a reason code.
 */
package app.dismiss;

/** Told when a view was dismissed (swiped away); the argument is the dismiss reason. */
public interface DismissListener {

    void onDismiss(int reason);
}
