/*
 * Single-method action run on a view that returns true when it handled the view.
 */
package app.accessibility;

import android.view.View;

/** An accessibility action performed on a view; returns whether it was handled. */
public interface ViewCommand {

    boolean perform(View view);
}
