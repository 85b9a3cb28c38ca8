/*
 * Checks chat sign-in with a custom token fetched from the backend. One path sends it directly
 * through TokenRequest; the other wraps a LoginSession in an ActionDispatcher and hands it to
 * ChatSdk.initialize. setUp signs FirebaseAuth out before building the activity and stores a new
 * user's id and token so the backend accepts the request. The login path must finish the activity
 * with RESULT_OK whether or not the token request succeeds.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.velbevik.view.container.GuidesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import app.common.AuthHelper;
import app.dispatch2.ActionDispatcher;
import chatsdk.ChatSdk;
import login.LoginSession;
import stubs.server.Store;
import testsupport.StubBackend;

/** Chat sign-in from the backend's custom token: TokenRequest (TaggedHandler) and LoginSession (ActionDispatcher). */
@RunWith(RobolectricTestRunner.class)
public class ChatTokenSignInTest {

    private GuidesActivity activity;
    private Store.User user;

    @Before
    public void setUp() throws Exception {
        Store store = StubBackend.start().store();
        FirebaseAuth.getInstance().signOut();
        activity = Robolectric.buildActivity(GuidesActivity.class).setup().get();
        // The nanoTime suffix makes each email unique, so a repeated setUp never adds an existing
        // user.
        user = store.addUser("chat" + System.nanoTime() + "@mail.example", "pass1234");
        AuthHelper.setUserId(activity, user.id);
        AuthHelper.setToken(activity, user.token);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Sleeps and idles up to 500 times, about 10 seconds. It returns quietly on timeout, so
        // each test asserts its condition again afterwards.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void tokenRequestSignsTheChatUserIn() throws Exception {
        new TokenRequest(activity).send();
        await(() -> FirebaseAuth.getInstance().getCurrentUser() != null);
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        // A signed-in FirebaseAuth user alone is not the check: ChatSdk must also report ready.
        assertTrue(ChatSdk.isReady());
    }

    @Test
    public void pendingLoginSignsInThenCompletes() throws Exception {
        ChatSdk.initialize(new ActionDispatcher(new LoginSession(activity), 0), activity);
        // Finishing the activity marks the end of the pending login.
        await(activity::isFinishing);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void pendingLoginCompletesWhenTheTokenRequestFails() throws Exception {
        config.ApiConfig.setHost("https", "127.0.0.1:1"); // nothing answers there
        ChatSdk.initialize(new ActionDispatcher(new LoginSession(activity), 0), activity);
        await(activity::isFinishing);
        // Even when the request fails, the login ends with RESULT_OK and does not leave the
        // activity waiting.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
