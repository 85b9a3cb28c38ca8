/*
 * Keeps the general settings screen's tracking switch in line with an observed location mode. The
 * switch is checked only when the mode equals CurrencySettings.LOCATION_MODE_TRACKING.
 */
package observers;

import androidx.lifecycle.Observer;

import com.velbevik.view.settings.app.GeneralSettingsFragment;

import app.settings.CurrencySettings;

/** Kind 14: the general settings screen's tracking switch follows the stored location mode. */
public class LocationCallback implements Observer<Integer> {

    public final GeneralSettingsFragment fragment;
    public final int kind;

    public LocationCallback(GeneralSettingsFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onChanged(Integer mode) {
        // Skips null modes and a fragment whose binding is null; either would otherwise throw on
        // the next line.
        if (mode == null || fragment.binding == null) {
            return;
        }
        fragment.binding.trackSwitchBtn.setChecked(mode == CurrencySettings.LOCATION_MODE_TRACKING);
    }
}
