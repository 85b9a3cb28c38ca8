/*
 * Callback with no arguments, run when some event occurs.
 */
package app.events;

/** A hook run on an event. */
public interface EventHook {

    void onEvent();
}
