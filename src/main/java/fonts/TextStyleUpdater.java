/*
 * Wraps one TextView. applyTypeface sets a font and reports whether anything changed, and refresh
 * asks for a new layout and a redraw. A caller can use the boolean to decide whether a refresh is
 * needed.
 */
package fonts;

import android.graphics.Typeface;
import android.widget.TextView;

/** Applies a loaded font to a text view. */
public class TextStyleUpdater {

    private final TextView textView;

    public TextStyleUpdater(TextView textView) {
        this.textView = textView;
    }

    /** Sets the font; false when the view already uses it (nothing to redraw). */
    public boolean applyTypeface(Typeface typeface) {
        // A null font counts as no change, like a font equal to the current one.
        if (typeface == null || typeface.equals(textView.getTypeface())) {
            return false;
        }
        textView.setTypeface(typeface);
        return true;
    }

    /** Lays the text out again; with force even when the size did not change. */
    public void refresh(boolean force) {
        textView.requestLayout();
        if (force) {
            // forceLayout marks the view so that it is laid out again even if its measured size
            // turns out unchanged.
            textView.forceLayout();
        }
        textView.invalidate();
    }
}
