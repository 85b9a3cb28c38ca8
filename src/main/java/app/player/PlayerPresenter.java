/*
 * Keeps the set of item ids whose progress updates are on; both methods lock the instance, so they
 * can be called from different threads.
 */
package app.player;

import java.util.HashSet;
import java.util.Set;

/** Which player items get periodic progress updates. */
public class PlayerPresenter {

    private final Set<Integer> updatingItems = new HashSet<>();

    public synchronized void setUpdatesEnabled(int itemId, boolean enabled) {
        if (enabled) {
            updatingItems.add(itemId);
        } else {
            // Removing an id that isn't present does nothing, and adding one twice keeps a single
            // entry.
            updatingItems.remove(itemId);
        }
    }

    public synchronized boolean isUpdating(int itemId) {
        return updatingItems.contains(itemId);
    }
}
