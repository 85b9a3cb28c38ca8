/*
 * Receives activity results for the general settings screen. getContract gives the contract to
 * register the launcher with, so kind 2 delivers a Boolean and other kinds deliver an activity
 * result. Raw types let one class serve both result types.
 */
package settingslisteners;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.velbevik.view.settings.app.GeneralSettingsFragment;

import fragments.FragmentUtils;

/**
 * Results for the general settings screen: 0 back from the location settings, 1 back from the
 * exact-alarm settings (both re-read the switches), 2 answer of the notification permission
 * request (handed to the screen's ExactAlarmHelper).
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class ResultCallbackFactory implements ActivityResultCallback {

    public final Fragment fragment;
    public final int kind;

    public ResultCallbackFactory(Fragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    /** The contract of the launcher this callback receives from. */
    public ActivityResultContract getContract() {
        // For kinds other than 2 the returned result object is never read; only the return to the
        // screen matters.
        return kind == 2 ? new ActivityResultContracts.RequestPermission()
                : new ActivityResultContracts.StartActivityForResult();
    }

    @Override
    public void onActivityResult(Object result) {
        // A result can arrive after the fragment is gone, and it is then dropped.
        if (FragmentUtils.isDetached(fragment)) {
            return;
        }
        GeneralSettingsFragment settings = (GeneralSettingsFragment) fragment;
        if (kind == 2) {
            if (settings.exactAlarmHelper != null) {
                // Boolean.TRUE.equals treats a null or non-Boolean result as denied.
                settings.exactAlarmHelper.onPermissionResult(Boolean.TRUE.equals(result));
            }
        } else if (settings.binding != null) {
            settings.refreshSwitches();
        }
    }
}
