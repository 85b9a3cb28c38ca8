/*
 * Robolectric test that ActionHandler kind 15 copies the main trip's name and current destination
 * into the login_info preferences. It clears two tables and seeds them with one main trip-role row
 * and the matching voyage. It then runs the handler and polls the preferences while draining the
 * main looper, because the values arrive later than execute returns.
 */
package app.actions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import com.velbevik.view.container.GuidesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.util5.SqlDatabase;

@RunWith(RobolectricTestRunner.class)
public class ActionHandlerLoginInfoTest {

    @Test
    public void kind15SavesTheMainTripTitleAndDestination() throws Exception {
        GuidesActivity activity = Robolectric.buildActivity(GuidesActivity.class).setup().get();
        SqlDatabase db = SqlDatabase.getInstance(activity);
        db.execSQL("DELETE FROM ZTI_TRIPROLE_RELATION");
        db.execSQL("DELETE FROM ZVOYAGE");
        // ZISMAIN 1 marks this row as the main trip. Its voyage id 77 matches ZIDMTRIP below, and
        // 31 is the destination_id the test expects.
        db.execSQL("INSERT INTO ZTI_TRIPROLE_RELATION (ZVOYAGEID, ZISMAIN, ZCURRENT_DESTINATIONID) VALUES (77, 1, 31)");
        db.execSQL("INSERT INTO ZVOYAGE (ZIDMTRIP, ZNAME) VALUES (77, 'Lofoten')");
        new ActionHandler(15, activity).execute();
        SharedPreferences prefs = activity.getSharedPreferences("login_info", 0);
        // Waits up to 250 rounds of 20 ms, about 5 seconds, idling the main looper each round so
        // posted work can run.
        for (int i = 0; i < 250 && !prefs.contains("trip_title"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Lofoten", prefs.getString("trip_title", null));
        // The default of 0 differs from the expected 31, so a missing key fails the test.
        assertEquals(31, prefs.getInt("destination_id", 0));
    }
}
