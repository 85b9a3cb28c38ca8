/*
 * Routes an observed event to a screen, chosen by a numeric kind fixed at construction. The
 * delegate only unwraps its target and calls the screen.
 */
package callbacks;

import app.dispatch.MultiTypeDelegate;
import observers.EventObserver;

/**
 * Takes events for another callback object. kind 17: a trip update after an activity was saved,
 * for the add-activity task (MultiTypeDelegate kind 7), whose screen then completes.
 */
public class CallbackDelegate implements EventObserver.Handler {

    public final Object target;
    public final int kind;

    public CallbackDelegate(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onEvent(Object content) {
        switch (kind) {
            case 17: {
                // The target must be a MultiTypeDelegate whose own target is an
                // AddTripItemFragment; if either is not, the cast throws ClassCastException.
                Object screen = ((MultiTypeDelegate) target).getTarget();
                ((com.velbevik.view.travel.segment.item.AddTripItemFragment) screen).onTripUpdated();
                break;
            }
            default:
                break;
        }
    }
}
