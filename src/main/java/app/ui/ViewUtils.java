/*
 * Static view helpers: inflating a layout without a parent and testing whether an activity can
 * still show UI.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

/** View helpers. */
public final class ViewUtils {

    /** Public: app.util5.TaggedHandler kind 1 holds an instance. */
    public ViewUtils() {
    }

    /** Inflates the layout without a parent. */
    public static View inflateView(int layoutId, Context context) {
        // With no parent, the root's layout_ attributes are not applied, so the caller must give
        // layout params when adding the view.
        return LayoutInflater.from(context).inflate(layoutId, null);
    }

    /** True when the activity is missing, finishing or destroyed. */
    public static boolean isFinishing(FragmentActivity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }
}
