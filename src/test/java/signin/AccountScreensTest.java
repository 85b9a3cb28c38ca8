/*
 * Exercises the account fragments, each hosted in a GuidesActivity and run against the stub
 * server: e-mail login, form checks, password reset, B+ activation, sign-up and SSO. setUp starts
 * the server, signs in an earlier session, builds and drains the activity, marks it online and
 * adds a fresh user whose password is longpass99. Each test hosts a fragment, fills its fields and
 * clicks submit. It then uses await to poll until the outcome shows as a started activity, a
 * dialog, or a stored setting. dialogText and lastEvent read that outcome back from DialogHelper
 * arguments and the analytics log.
 */
package signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.velbevik.view.account.bplus.BPlusFragment;
import com.velbevik.view.container.GuidesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.function.BooleanSupplier;

import dialogs.DialogHelper;
import login.CoilLoader;
import settings.AppSettings;
import stubs.server.Store;
import stubs.server.StubServer;
import testsupport.StubBackend;

/** The account screens: e-mail sign-in, password reset, B+ activation, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    private StubServer server;
    private GuidesActivity activity;
    private Store.User user;

    @Before
    public void setUp() throws Exception {
        server = StubBackend.start();
        StubBackend.signIn(org.robolectric.RuntimeEnvironment.getApplication(), "before@mail.example");
        activity = Robolectric.buildActivity(GuidesActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        StubBackend.online(activity);
        user = server.store().addUser("screen" + System.nanoTime() + "@mail.example", "longpass99");
    }

    private <T extends Fragment> T host(T fragment) {
        // commitNow attaches the fragment synchronously, so its views exist when host returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Returns the text of the first DialogHelper fragment, or null while none is shown, which is
     * the condition await polls.
     */
    private String dialogText() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogHelper) {
                return f.requireArguments().getString(DialogHelper.KEY_TEXT);
            }
        }
        return null;
    }

    /**
     * The most recently logged analytics event; throws if nothing has been logged.
     */
    private FirebaseAnalytics.LoggedEvent lastEvent() {
        List<FirebaseAnalytics.LoggedEvent> events = FirebaseAnalytics.getInstance(activity).getLoggedEvents();
        return events.get(events.size() - 1);
    }

    @Test
    public void emailLoginStoresTheSessionAndOpensTheGuides() throws Exception {
        EmailLoginFragment login = host(new EmailLoginFragment());
        login.emailField.setTextValue(user.email);
        login.passwordField.setTextValue("longpass99");
        login.signInButton.performClick();
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(GuidesActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("login", lastEvent().name);
        assertEquals("success", lastEvent().params.getString("result"));
        AppSettings store = AppSettings.get(activity);
        // The session's uuid and token are stored under these two settings keys.
        assertEquals(user.uuid, store.getString("MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSER", null));
        assertEquals(user.token, store.getString("MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSER2", null));
    }

    @Test
    public void emailLoginChecksTheFormBeforeAnyRequest() throws Exception {
        EmailLoginFragment login = host(new EmailLoginFragment());
        login.emailField.setTextValue("not-an-email");
        login.passwordField.setTextValue("longpass99");
        // The first click has an invalid e-mail and the second a 7-character password; neither may
        // start an activity.
        login.signInButton.performClick();
        login.emailField.setTextValue(user.email);
        login.passwordField.setTextValue("short");
        login.signInButton.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The password field carries the at-least-8-characters error from the second attempt.
        assertEquals(activity.getString(com.acis.guides.R.string.You_must_provide_a_valid_password_with_at_least_8_characters),
                String.valueOf(login.passwordField.getEditText().getError()));
        login.passwordField.setTextValue("wrongpass99");
        // A well-formed but wrong password passes the form checks, so the request reaches the
        // server and its error text appears in a dialog.
        login.signInButton.performClick();
        await(() -> dialogText() != null);
        assertEquals("Invalid email or password", dialogText());
        assertEquals("failed", lastEvent().params.getString("result"));
    }

    @Test
    public void forgotPasswordSendsTheResetMail() throws Exception {
        CoilLoader screen = host(new CoilLoader());
        screen.emailInput.setTextValue(user.email);
        View send = screen.binding.sendButton;
        // Clicks the button's first child when it is a ViewGroup with children, otherwise the
        // button itself.
        View label = ((android.view.ViewGroup) send).getChildCount() > 0 ? ((android.view.ViewGroup) send).getChildAt(0) : send;
        label.performClick();
        await(() -> dialogText() != null);
        // The server counts exactly one reset request for this user.
        assertEquals(1, user.passwordResets);
        assertTrue(dialogText(), dialogText().contains(user.email));
        // reduce keeps the last "login" event, whose action must mark a password reset.
        assertEquals("forgot_password", FirebaseAnalytics.getInstance(activity).getLoggedEvents().stream()
                .filter(e -> "login".equals(e.name)).reduce((a, b) -> b).get().params.getString("action"));
    }

    @Test
    public void bplusActivationIsStoredOrRefused() throws Exception {
        BPlusFragment bplus = host(new BPlusFragment());
        bplus.binding.usernameField.setTextValue(user.email);
        bplus.binding.passwordField.setTextValue("nope");
        bplus.submitButton.performClick();
        // Waits for either an error dialog or any fragment added besides the B+ one.
        await(() -> dialogText() != null || activity.getSupportFragmentManager().getFragments().size() > 1);
        assertFalse(user.bplus);
        // A refused activation leaves the stored flag at its default 0.
        assertEquals(0, AppSettings.prefs(activity).getInt(BPlusFragment.KEY_ACTIVATED, 0));

        bplus.binding.passwordField.setTextValue("longpass99");
        bplus.submitButton.performClick();
        // With the right password the stored flag becomes 1 and the server marks the user as B+.
        await(() -> AppSettings.prefs(activity).getInt(BPlusFragment.KEY_ACTIVATED, 0) == 1);
        assertTrue(user.bplus);
        assertEquals(1, AppSettings.prefs(activity).getInt(BPlusFragment.KEY_ACTIVATED, 0));
    }

    @Test
    public void signUpCreatesTheAccountAndOpensTheGuides() throws Exception {
        signup.SignUpFragment form = host(new signup.SignUpFragment());
        String email = "signup" + System.nanoTime() + "@mail.example";
        form.binding.firstNameInput.setTextValue("Ola");
        form.binding.lastNameInput.setTextValue("Hansen");
        form.binding.passwordInput.setTextValue("goodpass1");
        form.binding.nicknameInput.setTextValue("Bergen");
        form.binding.emailInput.setTextValue(email);
        // Starting the top bar's waiting button submits the form without a click.
        form.binding.topBar.waitingValidationBtn.start();
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        // The server holds a new user under the e-mail typed into the form.
        Store.User created = server.store().user(email);
        assertEquals("Ola", created.firstName);
        assertEquals(GuidesActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("sign_up", lastEvent().name);
        // The stored token is the one issued to the new account.
        assertEquals(created.token, AppSettings.get(activity).getString("MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSER2", null));
    }

    @Test
    public void ssoLoginWithTheChosenProviderSignsIn() throws Exception {
        user.loginMode = "azure";
        SsoLoginFragment sso = new SsoLoginFragment();
        android.os.Bundle args = new android.os.Bundle();
        // The fragment offers the two providers, in this order, through its arguments.
        args.putStringArray(SsoLoginFragment.ARG_PROVIDERS, new String[]{"okta", "azure"});
        sso.setArguments(args);
        host(sso);
        ((View) sso.ssoClient.secondaryButton).performClick();
        ((com.velbevik.view.component.EditTextFrameLayout) sso.requireView().findViewById(com.acis.guides.R.id.sso_email))
                .setTextValue(user.email);
        sso.signInButton.performClick();
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(GuidesActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(user.id, app.common.AuthHelper.getUserId(activity));
        assertEquals("azure", lastEvent().params.getString("method"));
        // Both buttons are enabled again once the sign-in has completed.
        assertTrue(((View) sso.ssoClient.primaryButton).isEnabled());
        assertTrue(sso.signInButton.isEnabled());
    }
}
