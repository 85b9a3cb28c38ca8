/*
 * Gives settings screens empty dialog-button callbacks to override, a hook for result launchers, a
 * confirm-dialog helper, and a close helper that defers to BaseFragment.close.
 */
package base;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import dialogs.DialogHelper;

/**
 * Base of the settings and form screens. It registers the screen's activity-result launchers
 * while the fragment is created, receives the button clicks of the screen's dialogs
 * ({@link DialogHelper}), and closes the screen.
 */
public class BaseSettingsFragment extends Fragment implements DialogHelper.ButtonListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Activity-result launchers must be registered before the fragment is created, so
        // subclasses register theirs by overriding registerLaunchers, which runs here.
        registerLaunchers();
    }

    /** Registers the screen's activity-result launchers (called from onCreate). */
    public void registerLaunchers() {
    }

    @Override
    public void onPositiveBtnClick(int dialogId, String tag, Object data) {
    }

    @Override
    public void onNegativeBtnClick(int dialogId, String tag, Object data) {
    }

    @Override
    public void onNeutralBtnClick(int dialogId, String tag, Object data) {
    }

    /** Shows a question whose buttons call back this screen with the dialog id. */
    public void showDialog(int dialogId, String message, String positive, String negative) {
        // Skipped when the fragment is not added, since getChildFragmentManager throws on a
        // detached fragment.
        if (isAdded()) {
            // Subclasses match dialogId in onPositiveBtnClick and the other callbacks, which do
            // nothing by default.
            DialogHelper.showConfirm(dialogId, positive, negative, message, null, false, getChildFragmentManager());
        }
    }

    /**
     * Closes the screen: dismisses the dialog hosting it, else pops it from the back stack, else
     * finishes its activity.
     */
    public void closeScreen() {
        BaseFragment.close(this);
    }
}
