/*
 * Drives LoginDialog end to end against the server that StubBackend.start() brings up. The dialog
 * is hosted in a Host fragment inside a GuidesActivity, its fields are filled directly, and submit
 * is clicked. The test then polls the main looper until Host.onLoginCompleted records the mode the
 * dialog was shown with. The create pass (52) must finish, and the stored user id must be cleared,
 * before the login pass (51) starts. Otherwise the second set of checks could pass on what the
 * first pass left behind.
 */
package auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.acis.guides.R;
import com.velbevik.view.container.GuidesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import app.common.AuthHelper;
import stubs.server.Store;
import stubs.server.StubServer;
import testsupport.StubBackend;

/** LoginDialog (Delegate default kind): create an account, then log in with it. */
@RunWith(RobolectricTestRunner.class)
public class LoginDialogTest {

    /** A screen that hosts the dialog and hears of its success. */
    public static class Host extends Fragment implements LoginHost {
        /**
         * -1 means no completion has been heard yet. await waits for any other value, and the test
         * puts -1 back between the passes so the second wait needs a fresh callback.
         */
        int completedMode = -1;

        @Override
        public void onLoginCompleted(int mode) {
            completedMode = mode;
        }

        @Override
        public void onPositiveBtnClick(int dialogId, String tag, Object data) {
        }

        @Override
        public void onNegativeBtnClick(int dialogId, String tag, Object data) {
        }

        @Override
        public void onNeutralBtnClick(int dialogId, String tag, Object data) {
        }
    }

    /**
     * Polls at most 500 times with a 20 ms sleep, about 10 seconds in all. After each sleep it
     * runs the main looper's queued tasks, so results posted back from other threads are
     * delivered. On timeout it returns quietly and leaves the following assertion to fail.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void createAnAccountThenLogInWithIt() throws Exception {
        StubServer server = StubBackend.start();
        GuidesActivity activity = Robolectric.buildActivity(GuidesActivity.class).setup().get();
        StubBackend.online(activity);
        Host host = new Host();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host).commitNow();
        // nanoTime makes the address new on every run, so the create pass never meets an account
        // the server already holds.
        String email = "dlg" + System.nanoTime() + "@mail.example";

        LoginDialog.show(52, host);
        // Idling commits the show transaction, so findFragmentByTag can find the dialog in the
        // host's child fragment manager.
        shadowOf(Looper.getMainLooper()).idle();
        LoginDialog create = (LoginDialog) host.getChildFragmentManager().findFragmentByTag(LoginDialog.TAG);
        create.usernameField.setText("traveller");
        create.emailField.setText(email);
        create.passwordField.setText("secret1");
        create.confirmPasswordField.setText("secret2");
        create.getView().findViewById(R.id.login_dialog_submit).performClick();
        // A mismatched confirmation is refused on the form itself, with the error text set on the
        // confirm field.
        assertEquals(activity.getString(R.string.The_passwords_do_not_match), String.valueOf(create.confirmPasswordField.getError()));
        create.confirmPasswordField.setText("secret1");
        create.getView().findViewById(R.id.login_dialog_submit).performClick();
        await(() -> host.completedMode != -1);
        // The mode given to show must come back in onLoginCompleted, which is how the two passes
        // are told apart.
        assertEquals(52, host.completedMode);
        Store.User user = server.store().user(email);
        assertEquals("traveller", user.username);
        assertEquals("secret1", user.password);
        assertEquals(user.id, AuthHelper.getUserId(activity));
        host.completedMode = -1;
        // With the id cleared, the id checked after the login pass can only have been written by
        // the login itself.
        AuthHelper.setUserId(activity, -1);

        LoginDialog.show(51, host);
        shadowOf(Looper.getMainLooper()).idle();
        LoginDialog login = (LoginDialog) host.getChildFragmentManager().findFragmentByTag(LoginDialog.TAG);
        login.emailField.setText(email);
        login.passwordField.setText("secret1");
        login.getView().findViewById(R.id.login_dialog_submit).performClick();
        await(() -> host.completedMode != -1);
        assertEquals(51, host.completedMode);
        assertEquals(user.id, AuthHelper.getUserId(activity));
        assertNotNull(AuthHelper.getToken(activity));
    }
}
