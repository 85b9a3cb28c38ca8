/*
 * Robolectric tests for the general settings screen, reached by starting GuidesActivity with the
 * settings link so the app's own dispatcher shows SettingsDialog hosting the fragment.
 * openSettings stores the activity controller, which later tests use to pause and resume the
 * activity or to read the activities it started. The tests reach the fragment's views through its
 * binding and check both what is shown and what lands in AppSettings and CurrencySettings.
 * Permission-bound switches are checked before and after permissions are granted through the
 * shadow application, with the main looper idled so posted work runs first.
 */
package com.velbevik.view.settings.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.acis.guides.R;
import com.velbevik.view.container.GuidesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import app.settings.CurrencySettings;
import currency.Currency;
import languagepicker.LanguagePickerDialog;
import preferences.SettingsDialog;
import settings.AppSettings;
import testsupport.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class GeneralSettingsFragmentTest {

    /**
     * Kept so tests can drive the activity lifecycle and read intents it started.
     */
    private ActivityController<GuidesActivity> controller;

    /** The start with mtrip://settings: the menu dispatcher shows SettingsDialog hosting the screen. */
    private GeneralSettingsFragment openSettings() throws Exception {
        StubBackend.start();
        StubBackend.online(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mtrip://settings"),
                RuntimeEnvironment.getApplication(), GuidesActivity.class);
        controller = Robolectric.buildActivity(GuidesActivity.class, intent).setup();
        // The dispatcher posts its work, so the looper is idled before looking for the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        SettingsDialog dialog = (SettingsDialog) controller.get().getSupportFragmentManager()
                .findFragmentByTag(SettingsDialog.class.toString());
        assertNotNull("mtrip://settings shows SettingsDialog", dialog);
        // The general settings fragment sits in the dialog's own child manager, in the
        // settingsDialogContainer slot.
        return (GeneralSettingsFragment) dialog.getChildFragmentManager().findFragmentById(R.id.settingsDialogContainer);
    }

    @Test
    public void pickingALanguageAppliesItInGuidesActivity() throws Exception {
        GeneralSettingsFragment settings = openSettings();
        settings.binding.languageTV.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) settings.getChildFragmentManager().findFragmentByTag(LanguagePickerDialog.TAG);
        ListView list = ((AlertDialog) picker.getDialog()).getListView();
        // The picker rows follow the supported language code array, so the index of "fr" is both
        // the row and the item id to click.
        int french = Arrays.asList(settings.getResources().getStringArray(R.array.supported_language_codes)).indexOf("fr");
        list.performItemClick(list.getAdapter().getView(french, null, list), french, french);

        // The label shows the language's own name, and both language views remain enabled.
        assertEquals("Français", settings.binding.languageTV.getText().toString());
        assertTrue(settings.binding.languageTV.isEnabled() && settings.binding.languageTitleTV.isEnabled());
        assertEquals("fr", AppSettings.getLanguageCode(RuntimeEnvironment.getApplication()));
        // The new locale must be applied to the fragment's resources, not only stored.
        assertEquals("fr", settings.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void pickingAHomeCurrencyShowsAndStoresIt() throws Exception {
        GeneralSettingsFragment settings = openSettings();
        // Calls the selection callback directly, skipping the picker.
        settings.onCurrencySelected(new Currency("EUR", "Euro"));

        // The label joins code and name with " - ".
        assertEquals("EUR - Euro", settings.binding.homeCurrencyTV.getText().toString());
        assertEquals("EUR", AppSettings.prefs(RuntimeEnvironment.getApplication()).getString("currencyKey", null));
    }

    @Test
    public void storedUnitAndTrackingModeAreShownAndATapSwitchesTheUnit() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Toggle mode 1 maps to the second button, and location mode 3 shows tracking on.
        AppSettings.setToggleMode(app, 1);
        CurrencySettings.setLocationMode(app, 3);
        GeneralSettingsFragment settings = openSettings();
        assertTrue(settings.binding.toggleGroup.secondTB.isChecked());
        assertFalse(settings.binding.toggleGroup.firstTB.isChecked());
        assertTrue(settings.binding.trackSwitchBtn.isChecked());

        long now = SystemClock.uptimeMillis();
        // A single up touch at (0,0) on the first button selects it and stores toggle mode 0.
        settings.binding.toggleGroup.firstTB.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(settings.binding.toggleGroup.firstTB.isChecked());
        assertFalse(settings.binding.toggleGroup.secondTB.isChecked());
        assertEquals(0, AppSettings.getToggleMode(app));
    }

    @Test
    public void permissionSwitchesFollowTheSystemOnResume() throws Exception {
        GeneralSettingsFragment settings = openSettings();
        // With no permissions granted, both permission switches start off.
        assertFalse(settings.binding.bkgLocationSwitchBtn.isChecked());
        assertFalse(settings.binding.descriptionAllowExactNotificationSwitchBtn.isChecked());

        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        // The switches are read again in the resume cycle, so granting alone is not enough until
        // the activity resumes.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(settings.binding.bkgLocationSwitchBtn.isChecked());
        assertTrue(settings.binding.descriptionAllowExactNotificationSwitchBtn.isChecked());
    }

    @Test
    public void trackingIsStoredOnlyWithTheLocationPermission() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GeneralSettingsFragment settings = openSettings();
        // Without fine location, checking tracking is undone and location mode stays 0.
        settings.binding.trackSwitchBtn.setChecked(true);
        assertFalse(settings.binding.trackSwitchBtn.isChecked());
        assertEquals(0, CurrencySettings.getLocationMode(app));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permission, turning it on stores 3, and turning it off stores 0 again.
        settings.binding.trackSwitchBtn.setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, CurrencySettings.getLocationMode(app));
        assertTrue(settings.binding.trackSwitchBtn.isChecked());
        settings.binding.trackSwitchBtn.setChecked(false);
        assertEquals(0, CurrencySettings.getLocationMode(app));
    }

    @Test
    public void backgroundLocationTapExplainsAndOpensTheAppSettings() throws Exception {
        GeneralSettingsFragment settings = openSettings();
        // Tapping background location does not turn the switch on; it shows an explanation first.
        settings.binding.bkgLocationSwitchBtn.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(settings.binding.bkgLocationSwitchBtn.isChecked());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(controller.get()).getNextStartedActivity();
        // The dialog's positive button opens this app's details page in system settings, addressed
        // by a "package:" URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals("package:" + settings.requireContext().getPackageName(), opened.getDataString());
    }

    @Test
    public void notificationSwitchAsksThenFollowsTheGrantedPermission() throws Exception {
        GeneralSettingsFragment settings = openSettings();
        settings.binding.descriptionAllowExactNotificationSwitchBtn.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The tap shows an explanation and leaves the switch off until the permission exists.
        assertFalse(settings.binding.descriptionAllowExactNotificationSwitchBtn.isChecked());
        AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();

        // The user allows it when the system asks.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // After the grant, the switch is on, and a further dialog about exact alarms for trip
        // reminders is shown.
        assertTrue(settings.binding.descriptionAllowExactNotificationSwitchBtn.isChecked());
        ArrayList<View> shown = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(shown,
                settings.getString(R.string.Trip_reminders_need_the_permission_to_schedule_exact_alarms), View.FIND_VIEWS_WITH_TEXT);
        assertFalse(shown.isEmpty());
    }
}
