/*
 * Checks that a separator include's root view exists and returns it unchanged; a missing root
 * throws a NullPointerException naming rootView.
 */
package separators;

import android.view.View;

/** Binding of the separator includes (a plain line view). */
public final class ViewUtils {

    private ViewUtils() {
    }

    /** Checks a separator include's root, as a generated binding's bind() does. */
    public static View bindSeparator(View separator) {
        if (separator == null) {
            throw new NullPointerException("rootView");
        }
        return separator;
    }
}
