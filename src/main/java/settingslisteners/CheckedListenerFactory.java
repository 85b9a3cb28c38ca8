/*
 * Handles toggles of the location-tracking switch on the general settings screen. A toggle that
 * matches the stored mode is ignored. Turning the switch on without fine-location permission
 * becomes a permission request. Any other toggle stores the new mode through applyMode. That
 * method is public and static, so other code can store a mode and update the view model the same
 * way.
 */
package settingslisteners;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;

import com.acis.guides.R;
import com.velbevik.view.settings.app.GeneralSettingsFragment;

import app.settings.CurrencySettings;

/**
 * Location-tracking switch (kind 0): on stores tracking mode 3, off stores 0. Turning it on
 * without the location permission asks for it first (through the screen's DialogHelper).
 */
public class CheckedListenerFactory implements CompoundButton.OnCheckedChangeListener {

    /**
     * This is cast to GeneralSettingsFragment on the first real change, so any other fragment type
     * fails there with a ClassCastException.
     */
    public final Fragment fragment;
    public final int kind;

    public CheckedListenerFactory(Fragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        Context context = button.getContext();
        // Example: checked gives LOCATION_MODE_TRACKING (3) and unchecked gives 0.
        int mode = isChecked ? CurrencySettings.LOCATION_MODE_TRACKING : 0;
        // A change made by the program (restoring the stored state) is not a new choice.
        if ((CurrencySettings.getLocationMode(context) == CurrencySettings.LOCATION_MODE_TRACKING) == isChecked) {
            return;
        }
        GeneralSettingsFragment settings = (GeneralSettingsFragment) fragment;
        if (isChecked && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Unchecking fires this listener again with false. The stored mode is not tracking, so
            // the early return catches it and nothing is stored.
            button.setChecked(false);
            // If the screen has no dialog helper, the switch just stays off and no request is
            // made.
            if (settings.dialogHelper != null) {
                settings.dialogHelper.request(Manifest.permission.ACCESS_FINE_LOCATION,
                        settings.getString(R.string.location_permission_explanation));
            }
            return;
        }
        applyMode(settings, mode);
    }

    /** Stores the mode; the screen's tracking switch follows it through the view model. */
    public static void applyMode(GeneralSettingsFragment settings, int mode) {
        CurrencySettings.setLocationMode(settings.requireContext(), mode);
        // Without a view model only the preference is written.
        if (settings.viewModel != null) {
            settings.viewModel.setLocationMode(mode);
        }
    }
}
