/*
 * Forwards touch events to the owner only when the owner is itself a touch listener. Otherwise it
 * returns false, so the event counts as not handled.
 */
package listeners;

import android.view.MotionEvent;
import android.view.View;

/** A touch listener that hands the touches of a view to its owner when the owner takes touches. */
public class ForwardingListener implements View.OnTouchListener {

    public final Object owner;
    public final int kind;

    public ForwardingListener(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return owner instanceof View.OnTouchListener && ((View.OnTouchListener) owner).onTouch(view, event);
    }
}
