/*
 * Exercises GuideUtils' account calls against a stub backend: password and token login,
 * password-reset and confirmation mails, and cancelling all queued work. Each setup starts the
 * stub server and registers a user whose email carries the current nanosecond time, so every test
 * gets a distinct account. Results are read back through AuthHelper, the journal table, the stub
 * user's mail counters and WorkManager tags.
 */
package app.util2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.velbevik.workers.BaseWorker;
import com.velbevik.workers.app.CancelDownloadWorker;
import com.velbevik.workers.app.SyncGuideWorker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.TimeUnit;

import app.common.AuthHelper;
import app.util5.SqlDatabase;
import stubs.server.Store;
import stubs.server.StubServer;
import testsupport.StubBackend;

/** GuideUtils' account calls against the stub server (encrypted X-mTrip-Dict requests). */
@RunWith(RobolectricTestRunner.class)
public class GuideUtilsAccountTest {

    private StubServer server;
    private Context context;
    private Store.User user;

    @Before
    public void setUp() throws Exception {
        server = StubBackend.start();
        context = RuntimeEnvironment.getApplication();
        user = server.store().addUser("acc" + System.nanoTime() + "@mail.example", "pass1234");
        user.firstName = "Kari";
        user.lastName = "Nordmann";
    }

    @Test
    public void loginKeepsTheUserAndAssignsJournals() {
        SqlDatabase db = SqlDatabase.getInstance(context);
        // The journal table is emptied and given one row with no user, so after login exactly one
        // row exists and its user id shows whether login assigned the journals to the account.
        db.execSQL("DELETE FROM ZJOURNAL");
        db.execSQL("INSERT INTO ZJOURNAL (ZUSERID) VALUES (NULL)");
        // The login kind is password and the unused arguments are empty strings; the correct
        // password must return 200 and store the user id, token and profile.
        int code = GuideUtils.login(user.email, "pass1234", "", "", "", "", "", "password", "", "", "", db, context);
        assertEquals(200, code);
        assertEquals(user.id, AuthHelper.getUserId(context));
        assertEquals(user.token, AuthHelper.getToken(context));
        assertEquals("Kari", AuthHelper.getInstance(context).loadProfile(context).firstName);
        assertEquals(user.email, AuthHelper.getInstance(context).loadProfile(context).email);
        try (Cursor c = db.rawQuery("select ZUSERID from ZJOURNAL", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(user.id, c.getInt(0));
        }
        // Once signed in, isUserAndIdValid is expected to be true for a positive id and false for
        // id 0.
        assertTrue(app.util6.AppUtils.isUserAndIdValid(5, context));
        assertFalse(app.util6.AppUtils.isUserAndIdValid(0, context));
        // a caller that passes no database still gets the login
        assertEquals(200, GuideUtils.login(user.email, "pass1234", "", "", "", "", "", "password", "", "", "", null, context));
    }

    @Test
    public void refusedLoginKeepsNoSession() {
        SqlDatabase db = SqlDatabase.getInstance(context);
        // A wrong password must return 203 and an unknown token passed to loginWithOkta must
        // return 201. Neither may leave a session behind, so the id check fails afterwards.
        assertEquals(203, GuideUtils.login(user.email, "wrong", "", "", "", "", "", "password", "", "", "", db, context));
        assertEquals(201, GuideUtils.loginWithOkta("unknown-okta-token", db,
                org.robolectric.Robolectric.buildActivity(com.velbevik.view.container.GuidesActivity.class).setup().get()));
        assertFalse(AuthHelper.hasSession(context));
        assertFalse(app.util6.AppUtils.isUserAndIdValid(5, context));
    }

    @Test
    public void resetAndConfirmationMailsReachTheAccount() {
        // Each mail call is checked against the stub user's counter, so each must reach the server
        // exactly once; an unknown email must return 404 instead.
        assertEquals(200, GuideUtils.sendPasswordReset(context, user.email));
        assertEquals(1, user.passwordResets);
        assertEquals(200, GuideUtils.resendUserConfirmation(context, user.email));
        assertEquals(1, user.confirmationMails);
        assertEquals(404, GuideUtils.sendPasswordReset(context, "nobody@mail.example"));
    }

    @Test
    public void cancelAllWorkCancelsWorkersAndQueuesTheCancelDownload() throws Exception {
        // A unique sync worker is queued under id 2011 first, so that the later state check has a
        // job to find cancelled.
        BaseWorker.enqueueUnique(2011, true, "k", SyncGuideWorker.class, Data.EMPTY, false, ExistingWorkPolicy.KEEP, context);
        GuideUtils.cancelAllWork(true, null, null, context);
        WorkManager work = WorkManager.getInstance(context);
        List<WorkInfo> sync = work.getWorkInfosByTag(BaseWorker.tagFor(SyncGuideWorker.class, 2011)).get(5, TimeUnit.SECONDS);
        assertEquals(WorkInfo.State.CANCELLED, sync.get(0).getState());
        // Besides cancelling, cancelAllWork must enqueue exactly one CancelDownloadWorker, found
        // by the tag built for id 2022.
        List<WorkInfo> cancel = work.getWorkInfosByTag(BaseWorker.tagFor(CancelDownloadWorker.class, 2022)).get(5, TimeUnit.SECONDS);
        assertEquals(1, cancel.size());
    }
}
