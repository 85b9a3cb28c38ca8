/*
 * A single factory, so every snackbar uses LENGTH_LONG. Callers still have to call show() on the
 * result.
 */
package snackbar;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/** Snackbars of the app: the message shown for a long time. */
public final class SnackbarBuilder {

    private SnackbarBuilder() {
    }

    public static Snackbar make(View view, String message) {
        return Snackbar.make(view, message, Snackbar.LENGTH_LONG);
    }
}
