/*
 * Shows the soft keyboard for the held view when run, using the input method manager reached
 * through the view's own context.
 */
package app.viewcompat;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/** A view action posted to the view's queue; kind 2 shows the soft keyboard for the view. */
public class ViewPostRunnable implements Runnable {

    public final View view;
    public final int kind;

    public ViewPostRunnable(View view, int kind) {
        this.view = view;
        this.kind = kind;
    }

    @Override
    public void run() {
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // No keyboard request is made when the context returns no input method service.
        if (manager != null) {
            manager.showSoftInput(view, 0);
        }
    }
}
