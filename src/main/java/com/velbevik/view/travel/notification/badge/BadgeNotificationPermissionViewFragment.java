/*
 * Builds the switch screen in code and keeps it in step with the system's notification setting,
 * refreshing it when the view is made, on each resume and after a click that does not start a
 * request. The ExactAlarmHelper lives only as long as the view. It is made in onViewCreated with
 * an ActionDispatcher and a result callback, gets dialog button clicks through the ButtonListener
 * methods, and is released in onDestroyView.
 */
package com.velbevik.view.travel.notification.badge;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;

import com.acis.guides.R;

import alarms.ExactAlarmHelper;
import app.dispatch2.ActionDispatcher;
import dialogs.DialogHelper;
import screens.SimpleViews;

/**
 * The badge notifications screen: a switch showing whether the app may post notifications.
 * Turning it on asks for the permission behind the explanation dialog (ExactAlarmHelper); the
 * answer comes back through an ActionDispatcher (refreshPermissionState, or the switch turned off
 * on denial).
 */
public class BadgeNotificationPermissionViewFragment extends Fragment implements DialogHelper.ButtonListener {

    /** The permission switch; null while the fragment has no view. */
    public SwitchCompat permissionSwitch;

    /**
     * Null outside the view's lifetime; every use checks for that.
     */
    private ExactAlarmHelper permissionHelper;

    public BadgeNotificationPermissionViewFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        LinearLayout column = SimpleViews.column(inflater.getContext());
        SimpleViews.title(column, getString(R.string.Badge_notifications));
        SimpleViews.text(column, getString(R.string.notification_permission_explanation));
        permissionSwitch = new SwitchCompat(inflater.getContext());
        permissionSwitch.setText(R.string.Badge_notifications);
        column.addView(permissionSwitch);
        return column;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        permissionHelper = new ExactAlarmHelper(false, new ActionDispatcher(this, 16),
                granted -> {
                    // The answer can arrive after the view is gone, when the helper is already
                    // released.
                    if (permissionHelper != null) {
                        // A null answer counts as denied.
                        permissionHelper.onPermissionResult(Boolean.TRUE.equals(granted));
                    }
                }, this);
        refreshPermissionState();
        // When the click runs, isChecked already holds the switch's new state.
        permissionSwitch.setOnClickListener(v -> {
            if (permissionSwitch.isChecked() && permissionHelper != null) {
                permissionHelper.request();
            } else {
                // Turning the switch off does not change the system setting, so the switch is set
                // back to the real state, which stays on while notifications are allowed.
                refreshPermissionState();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up a change made in the system settings while the screen was away.
        refreshPermissionState();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Once released and cleared, later results are dropped by the null check in the callback,
        // and the dialog handlers receive null.
        ExactAlarmHelper.release(permissionHelper);
        permissionHelper = null;
        permissionSwitch = null;
    }

    /** Shows on the switch whether the app may post notifications now. */
    public void refreshPermissionState() {
        // May run after onDestroyView or while the fragment is detached, and then does nothing.
        if (permissionSwitch == null || getContext() == null) {
            return;
        }
        permissionSwitch.setChecked(NotificationManagerCompat.from(requireContext()).areNotificationsEnabled());
    }

    @Override
    public void onPositiveBtnClick(int dialogId, String tag, Object data) {
        // Each of the three buttons passes the dialog id on, so ExactAlarmHelper can tell which of
        // its dialogs was answered.
        ExactAlarmHelper.handleAction(dialogId, permissionHelper, this);
    }

    @Override
    public void onNegativeBtnClick(int dialogId, String tag, Object data) {
        ExactAlarmHelper.handleNegative(dialogId, permissionHelper);
    }

    @Override
    public void onNeutralBtnClick(int dialogId, String tag, Object data) {
        ExactAlarmHelper.handleNeutral(dialogId, permissionHelper, this);
    }
}
