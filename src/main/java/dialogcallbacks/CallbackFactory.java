/*
 * Permission-result callback for a fragment. A grant applies the tracking location mode through
 * CheckedListenerFactory; any other answer shows a one-button message in the fragment's child
 * fragment manager.
 */
package dialogcallbacks;

import androidx.activity.result.ActivityResultCallback;
import androidx.fragment.app.Fragment;

import com.acis.guides.R;
import com.velbevik.view.settings.app.GeneralSettingsFragment;

import app.settings.CurrencySettings;

import dialogs.DialogHelper;

import fragments.FragmentUtils;

/**
 * Answer of the location permission request of the general settings screen (kind 12): granted
 * turns tracking on; denied leaves it off and explains where to allow it (dialog 4440000).
 */
public class CallbackFactory implements ActivityResultCallback<Boolean> {

    public final Fragment fragment;
    public final int kind;

    public CallbackFactory(Fragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onActivityResult(Boolean granted) {
        // The result can arrive after the fragment has left its host, when its strings and
        // fragment manager can no longer be used.
        if (FragmentUtils.isDetached(fragment)) {
            return;
        }
        GeneralSettingsFragment settings = (GeneralSettingsFragment) fragment;
        // Boolean.TRUE.equals treats a null result as a denial.
        if (Boolean.TRUE.equals(granted)) {
            settingslisteners.CheckedListenerFactory.applyMode(settings, CurrencySettings.LOCATION_MODE_TRACKING);
        } else {
            DialogHelper.showMessage(4440000, settings.getString(R.string.OK),
                    settings.getString(R.string.location_permission_denied), settings.getChildFragmentManager());
        }
    }
}
