/*
 * Drives MultiCallback kind 0 with hand-built OkHttp responses and checks that each body is stored
 * in ResponseStore under its request url, with a later body replacing an earlier one. A signed-in
 * user and a started GuidesActivity are set up first. The database is then reset, so the store
 * holds nothing for the url before the responses arrive.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velbevik.view.container.GuidesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import androidx.fragment.app.FragmentActivity;
import app.util5.SqlDatabase;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import storage.ResponseStore;

/** MultiCallback kind 0: a fetched answer is cached by its url; failures are ignored. */
@RunWith(RobolectricTestRunner.class)
public class ResponseCacheTest {

    @Test
    public void fetchedBodyIsSavedByUrl() throws Exception {
        // The user id, token and exact-alarm permission are set before the activity starts, and
        // the main looper is idled so its pending startup tasks run before Db.fresh() resets the
        // tables.
        app.common.AuthHelper.setUserId(org.robolectric.RuntimeEnvironment.getApplication(), 1);
        app.common.AuthHelper.setToken(org.robolectric.RuntimeEnvironment.getApplication(), "token");
        org.robolectric.shadows.ShadowAlarmManager.setCanScheduleExactAlarms(true);
        FragmentActivity activity = Robolectric.buildActivity(GuidesActivity.class).setup().get();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        testsupport.Db.fresh();
        SqlDatabase db = SqlDatabase.getInstance(activity);
        String url = "https://backend.example/v1/voyages/5";
        assertNull(ResponseStore.load(url, db));
        for (String body : new String[]{"{\"a\":1}", "{\"a\":2}"}) {
            Response response = new Response.Builder().request(new Request.Builder().url(url).build())
                    .protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(ResponseBody.create(body, MediaType.get("application/json"))).build();
            // The call argument is passed as null. Both responses share one url, so the second
            // save must overwrite the first, which the next assertion checks.
            new MultiCallback(new PendingRequest(url, db), 0).onResponse(null, response);
        }
        assertEquals("{\"a\":2}", ResponseStore.load(url, db));

        // After a failure the activity must still hold no fragments.
        new MultiCallback(new PendingRequest(url, db), 0).onFailure(null, new IOException("offline"));
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
    }
}
