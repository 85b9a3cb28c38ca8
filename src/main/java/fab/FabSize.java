/*
 * The interface through which a FAB size reports its width, height, start and end paddings, and
 * layout params.
 */
package fab;

import android.view.ViewGroup;

/** A size an extended floating action button can take (collapsed, extended, ...). */
public interface FabSize {

    int getWidth();

    int getHeight();

    int getPaddingStart();

    int getPaddingEnd();

    ViewGroup.LayoutParams getLayoutParams();
}
