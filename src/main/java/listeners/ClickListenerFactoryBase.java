/*
 * Handles a tap on the settings screen's notification switch. It first refreshes the switches to
 * the system state. If StringUtils reports that exact notifications are not allowed, it starts the
 * helper's request; otherwise it opens the system notification settings page for this app.
 */
package listeners;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.velbevik.view.settings.app.GeneralSettingsFragment;

import common.StringUtils;

/**
 * Notification switch (kind 15): without the permission the request flow starts (explanation,
 * then the system request); with it, the app's notification settings open, where it is turned
 * off. The switch itself follows the system state.
 */
public class ClickListenerFactoryBase implements View.OnClickListener {

    public final Fragment fragment;
    public final Context context;
    public final int kind;

    public ClickListenerFactoryBase(Fragment fragment, Context context, int kind) {
        this.fragment = fragment;
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        // The fragment must be a GeneralSettingsFragment or the cast throws. A detached fragment,
        // or one whose binding is gone, ignores the tap.
        GeneralSettingsFragment settings = (GeneralSettingsFragment) fragment;
        if (!settings.isAdded() || settings.binding == null) {
            return;
        }
        settings.refreshSwitches();
        if (!StringUtils.isExactNotificationAllowed(context)) {
            // Without a helper, the tap only refreshes the switches.
            if (settings.exactAlarmHelper != null) {
                settings.exactAlarmHelper.request();
            }
        } else {
            // EXTRA_APP_PACKAGE names this app, so the settings page opens on its own
            // notifications.
            settings.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName()));
        }
    }
}
