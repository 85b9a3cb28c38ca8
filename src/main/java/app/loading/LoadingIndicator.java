/*
 * Shows and hides one loading dialog per activity, found through a fixed tag. Every show first
 * dismisses whatever is under that tag and then adds its dialog, and hide dismisses by the same
 * tag. A show is skipped when the activity is invalid or its state is already saved, since the
 * fragment transaction would fail then.
 */
package app.loading;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import dialogs.DialogHelper;
import dialogs.FragmentHelper;
import dialogs.LoadingDialog;
import fragments.FragmentUtils;

/** The app's modal loading indicator: one LoadingDialog per activity, under the tag "loading". */
public final class LoadingIndicator {

    public static final String TAG = "loading";

    private LoadingIndicator() {
    }

    /** Shows the loading dialog with the default wait text. */
    public static void show(FragmentActivity activity) {
        // With no job given, dialogId 0 is used.
        show(0, activity);
    }

    /** Shows the loading dialog; dialogId tells which job it waits for. */
    public static void show(int dialogId, FragmentActivity activity) {
        if (FragmentUtils.isActivityInvalid(activity)) {
            return;
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (fragmentManager.isStateSaved()) {
            return;
        }
        // Dismissing first keeps at most one loading dialog under the tag.
        FragmentHelper.dismissByTag(fragmentManager, TAG);
        // Only the id, the loading text and the three flags are set; all other arguments stay
        // null.
        Bundle args = DialogHelper.createArguments(dialogId, null, null, null, null,
                activity.getString(com.acis.guides.R.string.loading_indicator_text), null, null,
                true, false, false);
        LoadingDialog dialog = new LoadingDialog();
        dialog.setArguments(args);
        dialog.show(fragmentManager, TAG);
    }

    /** Shows the loading dialog for the job with the given id (same as {@link #show(int, FragmentActivity)}). */
    public static void showMessage(int dialogId, FragmentActivity activity) {
        // Does nothing beyond show(int, FragmentActivity).
        show(dialogId, activity);
    }

    /** Closes the loading dialog, if one is shown. */
    public static void hide(FragmentActivity activity) {
        if (activity == null || activity.isDestroyed()) {
            return;
        }
        FragmentHelper.dismissByTag(activity.getSupportFragmentManager(), TAG);
    }

    /**
     * Shows the given loading dialog on the activity it was made for ({@link LoadingDialog#owner})
     * under the "loading" tag, in place of one already shown (TaggedHandler kind 7).
     */
    public static void show(LoadingDialog dialog) {
        FragmentActivity activity = dialog.owner;
        // A dialog that is already added is left alone, so a repeated call doesn't show it twice.
        if (FragmentUtils.isActivityInvalid(activity) || dialog.isAdded()) {
            return;
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (fragmentManager.isStateSaved()) {
            return;
        }
        // This can only remove a different dialog under the tag, since the given one was just
        // checked as not added.
        FragmentHelper.dismissByTag(fragmentManager, TAG);
        dialog.show(fragmentManager, TAG);
    }
}
