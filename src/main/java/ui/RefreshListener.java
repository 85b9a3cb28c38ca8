/*
 * Single-method callback invoked when a list is pulled down to refresh.
 */
package ui;

/** Told when the user pulls a list down to refresh it. */
public interface RefreshListener {

    void refresh();
}
