/*
 * Shows AlarmPermissionDialog in a real activity and presses its positive button. Pressing it
 * should start the exact-alarm settings screen for this package, remove the dialog fragment and
 * leave a dialog showing the explanation text. The looper is idled after showing and after
 * clicking, so queued work runs before each check.
 */
package app.holder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.acis.guides.R;
import com.velbevik.view.container.GuidesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import alarms.AlarmPermissionDialog;

/** Delegate kind 0: the answers of the exact-alarm permission dialog. */
@RunWith(RobolectricTestRunner.class)
public class AlarmPermissionAnswersTest {

    @Test
    public void allowOpensTheExactAlarmSettingClosesAndExplains() {
        // The shadow AlarmManager reports that exact alarms can be scheduled.
        org.robolectric.shadows.ShadowAlarmManager.setCanScheduleExactAlarms(true);
        GuidesActivity activity = Robolectric.buildActivity(GuidesActivity.class).setup().get();
        new AlarmPermissionDialog().show(activity.getSupportFragmentManager(), AlarmPermissionDialog.TAG);
        // Runs the show transaction so the dialog exists before its button is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work queued by the click, including the dismissal and the activity start.
        shadowOf(Looper.getMainLooper()).idle();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, opened.getAction());
        // The intent targets this app through a package: URI built from its package name.
        assertEquals("package:" + activity.getPackageName(), opened.getDataString());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(AlarmPermissionDialog.TAG));
        ArrayList<View> shown = new ArrayList<>();
        // The latest dialog after the click is searched for the explanation string in its decor
        // view.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(shown,
                activity.getString(R.string.Trip_reminders_need_the_permission_to_schedule_exact_alarms), View.FIND_VIEWS_WITH_TEXT);
        assertFalse(shown.isEmpty());
    }
}
