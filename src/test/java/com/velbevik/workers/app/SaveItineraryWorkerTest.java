/*
 * Runs SaveItineraryWorker once, directly, and checks that the main trip in the local database
 * reaches the stub server as an itinerary and that the server's trip id and URL are written back
 * into the ZTRIP row. The session is put into the database's context first, and the worker is
 * built from the running WorkManager's configuration.
 */
package com.velbevik.workers.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.UUID;

import app.common.AuthHelper;
import app.util5.SqlDatabase;
import stubs.server.Store;
import stubs.server.StubServer;
import testsupport.StubBackend;

/**
 * Uses the stub server's account and token directly instead of signing in through the app.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveItineraryWorkerTest {

    @Test
    public void uploadsItineraryAndStoresServerTripId() throws Exception {
        StubServer server = StubBackend.start();
        Application app = RuntimeEnvironment.getApplication();
        Store.User user = server.store().addUser("itin@example.com", "pw");
        SqlDatabase db = SqlDatabase.getInstance(app);
        // The worker reads the session through the database's context: the application that first
        // opened it (the singleton outlives the application of one Robolectric test).
        AuthHelper.setUserId(db.context, user.id);
        AuthHelper.setToken(db.context, user.token);
        db.execSQL("DELETE FROM ZTRIP"); // the database stays open across tests
        // The row starts with ZIDSHARE 0, so the later check shows that the worker wrote the
        // server's id into it.
        db.execSQL("INSERT INTO ZTRIP (ZISMAIN, ZISTEMPLATE, ZIDSHARE, ZIDLOCAL, ZNAME, ZSTARTDATE, ZENDDATE, ZCREATEDAT)"
                + " VALUES (1, 0, 0, 'local-1', 'Lisbon week', 1780000000, 1780500000, 1770000000)");

        // The worker gets its parameters from the WorkManager that MtripApplication started.
        WorkManagerImpl wm = WorkManagerImpl.getInstance(app);
        // Input data is empty and there are no tags; the executors and worker factory come from
        // the running WorkManager, so the worker runs as it would when scheduled.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 1, 0, wm.getConfiguration().getExecutor(),
                wm.getWorkTaskExecutor(), wm.getConfiguration().getWorkerFactory(), null, null);
        // doWork is called directly and returns when the upload is done, so no scheduling or
        // waiting is needed.
        ListenableWorker.Result result = new SaveItineraryWorker(app, params).doWork();

        // The cast fails unless the result is a success, and KEY_MODE reads 0 when missing, which
        // is not the upload-ok mode expected here.
        assertEquals(SaveItineraryWorker.WORK_MODE_UPLOAD_OK,
                ((ListenableWorker.Result.Success) result).getOutputData().getInt("KEY_MODE", 0));
        assertEquals(1, user.itineraries.size());
        JSONObject itinerary = user.itineraries.get(0);
        JSONObject trip = itinerary.getJSONObject("trip");
        assertEquals("Lisbon week", trip.getString("name"));
        assertEquals("local-1", trip.getString("id_local"));
        assertEquals(user.id, trip.getInt("user_id"));
        // The server's trip_id must now be the row's ZIDSHARE, and its trip URL must end in
        // /trips/ followed by that id.
        try (Cursor c = db.rawQuery("SELECT ZIDSHARE, ZTRIPURL FROM ZTRIP WHERE ZIDLOCAL='local-1'", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(itinerary.getInt("trip_id"), c.getInt(0));
            assertTrue(c.getString(1).endsWith("/trips/" + itinerary.getInt("trip_id")));
        }
    }
}
