/*
 * Static helpers that compute a collapsed extended FAB's size from its current paddings and icon
 * size.
 */
package fab;

import androidx.core.view.ViewCompat;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

/**
 * Collapsed size of an extended FAB through its public API: the icon plus the smaller of the
 * start and end paddings on each side, as the button computes it when no collapsedSize is set.
 */
public final class CollapsedSize {

    private CollapsedSize() {
    }

    public static int of(ExtendedFloatingActionButton button) {
        int padding = Math.min(ViewCompat.getPaddingStart(button), ViewCompat.getPaddingEnd(button));
        // Example: paddings of 16 and 20 with a 24 icon give 16*2+24 = 56.
        return padding * 2 + button.getIconSize();
    }

    /** Padding that centres the icon in the collapsed button. */
    public static int padding(ExtendedFloatingActionButton button) {
        // Through of(), this reduces to the smaller padding; e.g. (56-24)/2 = 16.
        return (of(button) - button.getIconSize()) / 2;
    }
}
