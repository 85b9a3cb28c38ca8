/*
 * Immutable pairing of a presenter with the item id to use with its isUpdating and
 * setUpdatesEnabled.
 */
package app.player;

/** A player screen showing one item; its presenter drives the progress updates. */
public class PlayerScreen {

    public final PlayerPresenter presenter;
    public final int itemId;

    public PlayerScreen(PlayerPresenter presenter, int itemId) {
        this.presenter = presenter;
        this.itemId = itemId;
    }
}
