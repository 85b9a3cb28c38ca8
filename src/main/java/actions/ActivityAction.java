/*
 * Runnable handed to the cruise explorer map activity that performs one follow-up step chosen by
 * kind; only kind 19 re-registers the pager's page callback.
 */
package actions;

import com.velbevik.view.travel.destination.map.TripCruiseExplorerMapActivity;

/** A step run on an activity once its list has been updated, picked by kind. */
public final class ActivityAction implements Runnable {
    private final TripCruiseExplorerMapActivity activity;
    private final int kind;

    public ActivityAction(TripCruiseExplorerMapActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Any other kind is a no-op.
        if (kind == 19) {
            // The pager's callback was taken off while the list changed; it listens again.
            activity.viewPager.registerOnPageChangeCallback(activity.pageCallback);
        }
    }
}
