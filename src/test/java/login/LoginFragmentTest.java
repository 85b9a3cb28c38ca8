/*
 * Drives a LoginFragment hosted in a GuidesActivity against the stub server through both login
 * steps. A fresh account with a password is added and its e-mail submitted, after which the form
 * must switch to password mode and show the password field. A second submit with the password must
 * start GuidesActivity and store the account's id. The await helper polls a condition while
 * draining the main looper so that posted server replies reach the UI.
 */
package login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.acis.guides.R;
import com.velbevik.view.component.EditTextFrameLayout;
import com.velbevik.view.container.GuidesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import app.common.AuthHelper;
import stubs.server.StubServer;
import stubs.server.Store;
import testsupport.StubBackend;

/** LoginFragment (MultiTypeDelegate kind 6): login-mode lookup, then the password step. */
@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    /**
     * Polls up to 500 times, 20 ms apart (about ten seconds), idling the main looper each round;
     * on timeout it returns silently, so the assertions that follow are what report the failure.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void passwordAccountAsksForThePasswordThenLogsIn() throws Exception {
        StubServer server = StubBackend.start();
        StubBackend.signIn(org.robolectric.RuntimeEnvironment.getApplication(), "before@mail.example");
        GuidesActivity activity = Robolectric.buildActivity(GuidesActivity.class).setup().get();
        // Runs the tasks posted during setup before the activity is marked online.
        shadowOf(Looper.getMainLooper()).idle();
        StubBackend.online(activity);
        // The nanoTime suffix gives each run a distinct e-mail in the store.
        Store.User user = server.store().addUser("mode" + System.nanoTime() + "@mail.example", "pass1234");
        LoginFragment login = new LoginFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, login).commitNow();

        ((EditTextFrameLayout) login.form.loginInput).setTextValue(user.email);
        login.loginButton.performClick();
        // The first click only looks up the login mode; passwordMode flips when the reply has been
        // handled.
        await(() -> login.form.passwordMode);
        assertTrue(login.form.passwordMode);
        assertEquals(View.VISIBLE, login.form.passwordContainer.getVisibility());

        ((EditTextFrameLayout) login.form.passwordInput).setTextValue("pass1234");
        login.loginButton.performClick();
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent from the queue, so it is kept in a one-element
        // array, the only way an effectively final local can be written from the lambda.
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertNotNull(next[0]);
        assertEquals(GuidesActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(user.id, AuthHelper.getUserId(activity));
    }
}
