/*
 * Static helpers: a bit test on a byte, a search for a view among a root's child subtrees, and a
 * factory for network text bodies.
 */
package app.util3;

import android.view.View;
import android.view.ViewGroup;

/** Small bit and view lookups used by the date helpers and the screens. */
public final class TextBodies {

    private TextBodies() {
    }

    /** True when bit {@code bitIndex} (0 = lowest) of {@code value} is set. */
    public static boolean isBitSet(int bitIndex, byte value) {
        // Example: value 0b0100 with bitIndex 2 shifts to 1, so the result is true; the byte is
        // sign-extended first, so for a negative byte indices 7 to 31 all read 1.
        return ((value >> bitIndex) & 1) != 0;
    }

    /** The first view with {@code id} below {@code rootView}'s children (the root itself excluded), or null. */
    public static View findView(View rootView, int id) {
        if (!(rootView instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) rootView;
        // Subtrees are tried in child order; the first child whose subtree holds the id wins.
        for (int i = 0; i < group.getChildCount(); i++) {
            View found = group.getChildAt(i).findViewById(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A UTF-8 text body; contentType null gives plain text. */
    public static network.TextBody create(String text, String contentType) {
        return new network.TextBody(text, contentType);
    }
}
