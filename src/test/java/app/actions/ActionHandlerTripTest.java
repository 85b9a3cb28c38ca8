/*
 * Drives ActionHandler on a Robolectric GuidesActivity and checks which activity or chooser each
 * action kind starts. setUp clears the queue of started intents, so later getNextStartedActivity
 * calls see only what the handler launched. run replays the task's steps on the test thread and
 * idles the main looper after pre- and post-execute, so posted UI work has landed before the
 * asserts. Kind 10 must start nothing until a trip-role row exists, and kind 18 must start a
 * chooser that wraps an HTML send intent.
 */
package app.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.acis.guides.R;
import com.velbevik.view.container.GuidesActivity;
import com.velbevik.view.travel.trip.activity.TripActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.util5.SqlDatabase;
import testsupport.Db;

/** Trips: the trip actions "open my trip" and "share the trip dashboard". */
@RunWith(RobolectricTestRunner.class)
public class ActionHandlerTripTest {

    private GuidesActivity activity;
    private SqlDatabase db;

    @Before
    public void setUp() {
        db = Db.fresh();
        activity = Robolectric.buildActivity(GuidesActivity.class).setup().get();
        // The empty body is deliberate: each call pops one queued intent, so the loop ends once
        // the activity's own start-up intents are gone.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drop what the start itself opened
        }
    }

    private void run(ActionHandler handler) {
        handler.onPreExecute();
        // Idling here runs whatever onPreExecute posted before doInBackground is called directly
        // on the test thread.
        shadowOf(Looper.getMainLooper()).idle();
        handler.onPostExecute(handler.doInBackground());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openMyTripOpensTripScreenOnlyWithTripOrNetwork() {
        run(new ActionHandler(10, activity));
        // With no ZTI_TRIPROLE_RELATION row, kind 10 starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Adding one main (ZISMAIN 1) row for voyage 5 is enough for the same kind to start
        // TripActivity.
        db.execSQL("INSERT INTO ZTI_TRIPROLE_RELATION (ZVOYAGEID, ZTRIPROLEID, ZISMAIN) VALUES (5, 1, 1)");
        run(new ActionHandler(10, activity));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TripActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void shareDashboardSendsHtmlCardWithTripLink() {
        run(new ActionHandler(18, activity));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The real send intent rides inside the chooser as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/html", send.getType());
        assertEquals(activity.getString(R.string.Check_out_my_trip_dashboard__), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(String.valueOf(send.getCharSequenceExtra(Intent.EXTRA_TEXT)).contains("https://"));
        // No LoadingIndicator fragment may remain once onPostExecute and the final idle have run.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(app.loading.LoadingIndicator.TAG));
    }
}
