/*
 * Checks that a denied notification permission turns the badge switch back off. Notifications are
 * disabled first, so the switch starts unchecked. A tap checks it and opens a dialog, whose
 * positive button requests the notification permission. A denial is then fed back by hand. The
 * main looper is idled after each step so that posted work and dialog display finish before the
 * next assertion.
 */
package com.velbevik.view.travel.notification.badge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.velbevik.view.container.GuidesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BadgeNotificationPermissionViewFragmentTest {

    @Test
    public void aDeniedRequestTurnsTheSwitchOff() {
        GuidesActivity activity = Robolectric.buildActivity(GuidesActivity.class).setup().get();
        // This is set on the shadow notification manager before the fragment is added, which is
        // why the switch reads unchecked right after the add.
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        BadgeNotificationPermissionViewFragment badge = new BadgeNotificationPermissionViewFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, badge).commitNow();
        assertFalse(badge.permissionSwitch.isChecked());

        badge.permissionSwitch.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The switch already reads checked while the dialog is up, so only the permission result
        // can turn it back off.
        assertTrue(badge.permissionSwitch.isChecked());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records permission requests but never answers them, so the recorded request
        // is read back here.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // The recorded request code and permissions are reused so the activity routes this result
        // to the same handler that made the request.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(badge.permissionSwitch.isChecked());
    }
}
