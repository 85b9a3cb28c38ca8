/*
 * Callback invoked after the user confirms an action a view offered.
 */
package ui;

/** Told when the user confirmed the action a view offered. */
public interface ActionCallback {

    void onAction();
}
