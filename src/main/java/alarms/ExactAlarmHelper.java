/*
 * Holds the alarm and notification permission flows. An instance registers a POST_NOTIFICATIONS
 * request launcher on the activity's result registry. request() either reports that notifications
 * are already allowed or shows the explanation dialog, and the static handle methods answer that
 * dialog by its id. The system answer comes back through the callback to onPermissionResult.
 * Because the launcher is registered on the activity rather than tied to a lifecycle, release must
 * unregister it. requestPermission and check serve exact alarms through AlarmPermissionDialog and
 * a stored flag that limits the start-up prompt to one showing.
 */
package alarms;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;

import com.acis.guides.R;

import dialogs.DialogHelper;

import permission.PermissionDialogListener;

/**
 * Asks for the notification permission behind an explanation dialog (id {@link #DIALOG_ID}):
 * OK launches the system request, whose answer goes to the result callback, then to the
 * listener (granted / denied); closing the dialog reports onDismissed.
 */
public class ExactAlarmHelper {

    /**
     * Id of the explanation dialog; the handle methods act only when the id they receive matches
     * it.
     */
    public static final int DIALOG_ID = 59800;

    public final boolean fromSettings;
    public PermissionDialogListener listener;
    public Fragment fragment;
    private ActivityResultLauncher<String> launcher;

    public ExactAlarmHelper(boolean fromSettings, PermissionDialogListener listener,
                            ActivityResultCallback<Boolean> resultCallback, Fragment fragment) {
        this.fromSettings = fromSettings;
        this.listener = listener;
        this.fragment = fragment;
        // The key includes this instance's identity hash, so two helpers alive at the same time
        // get distinct registry keys.
        this.launcher = fragment.requireActivity().getActivityResultRegistry().register(
                "notification_permission_" + System.identityHashCode(this),
                new ActivityResultContracts.RequestPermission(), resultCallback);
    }

    /** Starts the flow: already allowed → onAlreadyGranted, else the explanation dialog. */
    public void request() {
        // A released helper, whose fragment is null, or a detached fragment does nothing.
        if (fragment == null || !fragment.isAdded()) {
            return;
        }
        // The app-level notification switch must be on and, from API 33, the runtime permission
        // granted; below 33 there is no runtime permission, so the switch alone decides.
        if (NotificationManagerCompat.from(fragment.requireContext()).areNotificationsEnabled()
                && (Build.VERSION.SDK_INT < 33 || fragment.requireContext().checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
            if (listener != null) {
                listener.onAlreadyGranted();
            }
            return;
        }
        // Shown under DIALOG_ID in the child fragment manager; the static handle methods below
        // check that id before acting.
        DialogHelper.showConfirm(DIALOG_ID, fragment.getString(R.string.OK), fragment.getString(R.string.Cancel),
                fragment.getString(R.string.notification_permission_explanation), null, false,
                fragment.getChildFragmentManager());
    }

    /** Answer of the system request. */
    public void onPermissionResult(boolean granted) {
        // After release the listener is null, so a late system answer is dropped.
        if (listener == null) {
            return;
        }
        if (granted) {
            listener.onGranted();
        } else {
            listener.onDenied();
        }
    }

    public static void release(ExactAlarmHelper helper) {
        if (helper == null) {
            return;
        }
        // unregister frees the registry key; without it the activity's registry keeps holding the
        // result callback after the fragment is gone.
        if (helper.launcher != null) {
            helper.launcher.unregister();
            helper.launcher = null;
        }
        // Clearing these makes request and onPermissionResult return early from then on.
        helper.listener = null;
        helper.fragment = null;
    }

    public static void handleNegative(int dialogId, ExactAlarmHelper helper) {
        // Only the explanation dialog's negative answer is reported, as onDismissed; other dialog
        // ids are ignored.
        if (helper != null && dialogId == DIALOG_ID && helper.listener != null) {
            helper.listener.onDismissed();
        }
    }

    public static void handleNeutral(int dialogId, ExactAlarmHelper helper, Fragment fragment) {
        // The neutral button counts as a dismissal, the same as the negative one.
        handleNegative(dialogId, helper);
    }

    /** Positive button of the helper's dialogs other than the explanation (handled by handleAction). */
    public static void handlePositive(int dialogId, ExactAlarmHelper helper, Fragment fragment) {
    }

    /**
     * OK of the explanation dialog: the system request from Android 13, below it (where the app
     * can't ask) the app's notification settings.
     */
    public static void handleAction(int dialogId, ExactAlarmHelper helper, Fragment fragment) {
        if (helper == null || dialogId != DIALOG_ID || fragment == null || !fragment.isAdded()) {
            return;
        }
        // From API 33 the runtime request is launched; a released helper has no launcher and takes
        // the settings path instead.
        if (Build.VERSION.SDK_INT >= 33 && helper.launcher != null) {
            helper.launcher.launch(Manifest.permission.POST_NOTIFICATIONS);
        } else {
            // Below 33 notifications cannot be requested at runtime, so the user is sent to this
            // app's notification settings, named by its package.
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, fragment.requireContext().getPackageName());
            fragment.startActivity(intent);
        }
    }

    /** Shows a permission switch on or off. */
    public static void setEnabled(boolean enabled, View view, Fragment fragment) {
        // A checkable view shows the state as checked or unchecked, any other view is enabled or
        // disabled, and null is ignored.
        if (view instanceof CompoundButton) {
            ((CompoundButton) view).setChecked(enabled);
        } else if (view != null) {
            view.setEnabled(enabled);
        }
    }

    /**
     * Opens the system screen where the app is allowed to schedule exact alarms (Android 12+; on
     * older versions exact alarms need no permission), then closes the dialog that asked.
     */
    public static void requestPermission(boolean fromSettings, launcher.ResultLauncher launcher,
                                         AlarmPermissionDialog dialog) {
        // Below API 31 exact alarms need no grant, so nothing is launched; a dialog without a
        // context also skips the launch.
        if (Build.VERSION.SDK_INT >= 31 && launcher != null && dialog != null && dialog.getContext() != null) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    android.net.Uri.parse("package:" + dialog.requireContext().getPackageName()));
            launcher.launch(intent);
        }
        // The dialog closes whether or not the settings screen was launched.
        if (dialog != null) {
            dialog.close();
        }
    }

    // ----- start-up check (app.util5.TaggedHandler) -----

    static final String PREFS_ALARMS = "exact_alarms";
    /**
     * Flag recording that the start-up prompt was shown, kept in the PREFS_ALARMS preferences
     * file.
     */
    static final String KEY_ASKED = "asked_at_start";

    /**
     * Start-up check of the exact-alarm permission (Android 12+). When alarms cannot be scheduled
     * exactly and the user was never asked, and the app was not opened from a link (launchData),
     * the dialog asking for them (AlarmPermissionDialog) opens once. Then, when proceed is set, the start screen
     * goes on.
     */
    public static void check(boolean proceed, android.net.Uri launchData,
                             com.velbevik.view.splashscreen.SplashScreenFragment fragment) {
        android.content.Context context = fragment.getContext();
        // A non-null launchData means the app was opened with data, and the prompt is skipped for
        // that start.
        if (context != null && Build.VERSION.SDK_INT >= 31 && launchData == null) {
            android.app.AlarmManager alarms = context.getSystemService(android.app.AlarmManager.class);
            android.content.SharedPreferences prefs =
                    context.getSharedPreferences(PREFS_ALARMS, android.content.Context.MODE_PRIVATE);
            // Showing a dialog after the state was saved throws, so in that case nothing is shown
            // and the flag stays unset for a later start.
            if (alarms != null && !alarms.canScheduleExactAlarms() && !prefs.getBoolean(KEY_ASKED, false)
                    && !fragment.getParentFragmentManager().isStateSaved()) {
                // The flag is written before the dialog is shown, so the prompt appears at most
                // once even if the user never answers it.
                prefs.edit().putBoolean(KEY_ASKED, true).apply();
                // the dialog explains; its Allow opens the system screen (requestPermission)
                new AlarmPermissionDialog().show(fragment.getParentFragmentManager(), AlarmPermissionDialog.TAG);
            }
        }
        // proceed is honoured on every path, whether or not the dialog was just shown.
        if (proceed) {
            com.velbevik.view.splashscreen.SplashScreenFragment.proceed(fragment);
        }
    }
}
