/*
 * A one-method callback, so it can be supplied as a lambda.
 */
package app.player;

/** Told when the player has prepared its media and can start. */
public interface PlayerListener {

    void onReady();
}
