/*
 * The initial padding comes with every call, so an implementation can work from it instead of from
 * the view's current padding.
 */
package app.insets;

import android.view.View;

import app.padding.PaddingState;
import app.viewcore.InsetsSnapshot;

/** Applies window insets to a view, given its initial padding; returns the insets left. */
public interface InsetsListener {

    InsetsSnapshot onApplyWindowInsets(View view, InsetsSnapshot insets, PaddingState initialPadding);
}
