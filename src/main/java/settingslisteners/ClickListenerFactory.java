/*
 * Each instance is bound to one view of the general settings screen by its kind. It does nothing
 * once the fragment has left its activity or has no binding, because the pickers and dialogs below
 * need both.
 */
package settingslisteners;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.acis.guides.R;
import com.velbevik.view.settings.app.GeneralSettingsFragment;

import currencypicker.CurrencyPickerDialog;

import languagepicker.LanguagePickerDialog;

/**
 * Clicks of the general settings screen: 0 and 3 open the currency picker, 4 the language
 * picker; 1 (exact-alarm switch) and 2 (background-location switch) put the switch back to the
 * system's state and explain that the change is made in the system settings (dialogs 4400000 and
 * 4450000, whose OK opens them).
 */
public class ClickListenerFactory implements View.OnClickListener {

    public final Fragment fragment;
    public final int kind;

    public ClickListenerFactory(Fragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        GeneralSettingsFragment settings = (GeneralSettingsFragment) fragment;
        if (!settings.isAdded() || settings.binding == null) {
            return;
        }
        switch (kind) {
            case 0:
            case 3:
                CurrencyPickerDialog.show(settings);
                return;
            case 4:
                LanguagePickerDialog.show(settings);
                return;
            case 1:
                // Refreshing before the dialog opens means the switch shows the system state while
                // the dialog is up, whatever the click did to it.
                settings.refreshSwitches();
                settings.showDialog(4400000, settings.getString(R.string.exact_alarm_settings_explanation),
                        settings.getString(R.string.Settings), settings.getString(R.string.Cancel));
                return;
            // Every kind other than 0, 1, 3 and 4 lands here, so kind 2 and any unknown kind both
            // show the background-location explanation.
            default:
                settings.refreshSwitches();
                settings.showDialog(4450000, settings.getString(R.string.background_location_settings_explanation),
                        settings.getString(R.string.Settings), settings.getString(R.string.Cancel));
        }
    }
}
