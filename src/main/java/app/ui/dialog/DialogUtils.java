/*
 * Forwards dismissing a dialog fragment by its tag to FragmentHelper, with no logic of its own.
 */
package app.ui.dialog;

import androidx.fragment.app.FragmentManager;

import dialogs.FragmentHelper;

/** Dialog helpers. */
public final class DialogUtils {

    private DialogUtils() {
    }

    /** Dismisses the dialog shown under this tag, if any. */
    public static void dismissByTag(FragmentManager fragmentManager, String tag) {
        FragmentHelper.dismissByTag(fragmentManager, tag);
    }
}
