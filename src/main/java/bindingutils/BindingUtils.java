/*
 * Static helper for hand-written view bindings that defers the id lookup to TextBodies.findView.
 */
package bindingutils;

import android.view.View;

import app.util3.TextBodies;

/** View lookups for the hand-written view bindings. */
public final class BindingUtils {

    private BindingUtils() {
    }

    /** The view with the id below the root's children, or null (same lookup as TextBodies.findView). */
    public static View findChildViewById(View rootView, int id) {
        return TextBodies.findView(rootView, id);
    }
}
