/*
 * Robolectric tests for SplashScreenFragment, added by hand on top of a started GuidesActivity.
 * After the main looper runs, the splash hides its loading spinner and removes itself once data is
 * ready. With exact alarms not allowed, the alarm permission dialog is shown as well. A tap on the
 * root's second child skips the wait.
 */
package com.velbevik.view.splashscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.velbevik.view.container.GuidesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The splash screen's listener (TaggedHandler): ready hides the spinner, data ready goes on. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenFlowTest {

    private static SplashScreenFragment show(GuidesActivity activity) {
        SplashScreenFragment splash = new SplashScreenFragment();
        // commitNow attaches the fragment synchronously, so it is added before the looper runs.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, splash).commitNow();
        return splash;
    }

    @Test
    public void readyHidesTheSpinnerAndDataReadyProceeds() {
        // Exact alarms are reported unavailable before the activity starts, which leads to the
        // alarm permission dialog.
        org.robolectric.shadows.ShadowAlarmManager.setCanScheduleExactAlarms(false);
        GuidesActivity activity = Robolectric.buildActivity(GuidesActivity.class).setup().get();
        SplashScreenFragment splash = show(activity);
        assertTrue(splash.isAdded());
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the spinner is invisible and the splash has already removed itself.
        assertEquals(View.INVISIBLE, splash.loadingView.getVisibility());
        assertFalse(splash.isAdded());
        // the exact-alarm check asked for the permission once
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(alarms.AlarmPermissionDialog.TAG) != null);
    }

    @Test
    public void skipProceedsAtOnce() {
        GuidesActivity activity = Robolectric.buildActivity(GuidesActivity.class).setup().get();
        SplashScreenFragment splash = show(activity);
        ViewGroup root = (ViewGroup) splash.requireView();
        // The root's second child acts as the skip control; after idling, the splash is gone.
        root.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(splash.isAdded());
    }
}
