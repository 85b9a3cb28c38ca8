/*
 * Linear layout used as the caption band, hiding itself when asked to show with no text.
 */
package gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** The caption band over a gallery picture; shown only over a loaded picture. */
public class GalleryOverlay extends LinearLayout {

    public GalleryOverlay(Context context) {
        super(context);
    }

    public GalleryOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GalleryOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Shows (VISIBLE) or hides (GONE, INVISIBLE) the band, unless it has no caption to show. */
    public void setOverlayVisibility(int visibility) {
        // The first child counts as the caption only when it is a TextView with at least one
        // character.
        boolean hasCaption = getChildCount() > 0 && getChildAt(0) instanceof android.widget.TextView
                && ((android.widget.TextView) getChildAt(0)).length() > 0;
        // VISIBLE with an empty or missing caption becomes GONE. GONE and INVISIBLE pass through
        // unchanged, and so does VISIBLE when there is a caption.
        setVisibility(visibility == VISIBLE && !hasCaption ? GONE : visibility);
    }
}
