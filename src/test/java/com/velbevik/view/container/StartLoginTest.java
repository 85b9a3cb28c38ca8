/*
 * Checks the start-up of GuidesActivity against the stub server. With no user, the splash gives
 * way to LoginFragment. Each login route must end with a stored user id and a started
 * GuidesActivity, or with a given refusal dialog: password, email screen, sign-up, login mode
 * "okta", booking import, LoginDialog and BPlusFragment. Shared helpers find a shown fragment by
 * type, read a DialogHelper's text argument and poll the main looper. setUp starts the server and
 * marks the app online before any activity is built. Several tests call start() a second time to
 * see what the next launch does with the state the first one left.
 */
package com.velbevik.view.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.acis.guides.R;
import com.velbevik.view.account.bplus.BPlusFragment;
import com.velbevik.view.account.login.ImportLoginActivity;
import com.velbevik.view.account.login.ImportLoginFragment;
import com.velbevik.view.component.EditTextFrameLayout;
import com.velbevik.view.splashscreen.SplashScreenFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import app.chat.TravellerOverviewDialogs;
import app.common.AuthHelper;
import auth.LoginDialog;
import dialogs.DialogHelper;
import login.LoginFragment;
import signin.EmailLoginFragment;
import signup.SignUpFragment;
import stubs.server.Store;
import stubs.server.StubServer;
import testsupport.StubBackend;

/** The start: splash, then the login screens (no user) or the guides (a user signed in). */
@RunWith(RobolectricTestRunner.class)
public class StartLoginTest {

    /**
     * The server comes from setUp. Tests add users, guides and bookings to its store, or set its
     * failure switches, before or between launches.
     */
    private StubServer server;
    private GuidesActivity activity;

    @Before
    public void setUp() throws Exception {
        server = StubBackend.start();
        StubBackend.online(RuntimeEnvironment.getApplication());
    }

    /**
     * A null link sets no data, so the intent is a plain launch. Each call replaces activity, so
     * the helpers below always look at the newest launch. Idling lets the start-up transactions
     * commit before any lookup.
     */
    private void start(String link) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GuidesActivity.class);
        intent.setData(link == null ? null : Uri.parse(link));
        activity = Robolectric.buildActivity(GuidesActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Up to 500 rounds of a 20 ms sleep followed by a looper idle. A timeout returns quietly, and
     * the assertion after the wait reports the failure.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private <T> T shown(Class<T> type) {
        return shown(activity, type);
    }

    @SuppressWarnings("unchecked")
    private static <T> T shown(FragmentActivity in, Class<T> type) {
        for (Fragment f : in.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (T) f;
            }
        }
        return null;
    }

    /**
     * Clicks a view inside the shown LoginFragment and runs the main looper. It throws a
     * NullPointerException if no LoginFragment is shown.
     */
    private LoginFragment tap(int link) {
        LoginFragment login = shown(LoginFragment.class);
        login.requireView().findViewById(link).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return login;
    }

    /**
     * The cast only holds for fields that are EditTextFrameLayout views; any other view throws a
     * ClassCastException.
     */
    private static void type(View field, String text) {
        ((EditTextFrameLayout) field).setTextValue(text);
    }

    private String dialogText() {
        return dialogText(activity);
    }

    /**
     * Returns null while no DialogHelper is shown, so await can wait for a dialog by testing for
     * non-null.
     */
    private static String dialogText(FragmentActivity in) {
        DialogHelper dialog = shown(in, DialogHelper.class);
        return dialog == null ? null : dialog.requireArguments().getString(DialogHelper.KEY_TEXT);
    }

    /** True once the guides screen is started (other starts passed over). */
    private boolean guidesOpened() throws InterruptedException {
        // The one-element array lets the lambda keep a result. getNextStartedActivity removes each
        // started intent as it reads it, so other started activities are dropped. The |= keeps the
        // answer true once a GuidesActivity intent has gone by, even though later polls see null.
        boolean[] opened = new boolean[1];
        await(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return opened[0] |= next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(GuidesActivity.class.getName());
        });
        return opened[0];
    }

    private Store.User user(String password) {
        // A fresh address on each call keeps the users of different tests apart in the shared
        // store.
        return server.store().addUser("start" + System.nanoTime() + "@mail.example", password);
    }

    @Test
    public void withoutAUserTheSplashThenTheLoginScreenShow() {
        // After create and start without resume, only the splash is shown. It is replaced by
        // LoginFragment only after resume and an idle, and with no user the guides root stays
        // GONE.
        ActivityController<GuidesActivity> controller = Robolectric.buildActivity(GuidesActivity.class).create().start();
        activity = controller.get();
        assertNotNull(shown(SplashScreenFragment.class));
        assertNull(shown(LoginFragment.class));
        controller.resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shown(SplashScreenFragment.class));
        assertTrue(shown(LoginFragment.class).isVisible());
        assertEquals(View.GONE, activity.findViewById(R.id.guides_root).getVisibility());
    }

    @Test
    public void passwordLoginRefusesAWrongPasswordThenOpensTheGuides() throws Exception {
        Store.User user = user("pass1234");
        start(null);
        LoginFragment login = shown(LoginFragment.class);
        type(login.form.loginInput, user.email);
        login.loginButton.performClick();
        // The first click, made with only an email, puts the form into password mode. The password
        // can only be typed once that has happened.
        await(() -> login.form.passwordMode);
        type(login.form.passwordInput, "wrong999");
        login.loginButton.performClick();
        await(() -> dialogText() != null);
        // A wrong password for a held account shows this message instead of opening the guides,
        // and the same form is then used for the right password.
        assertEquals(activity.getString(R.string.If_you_want_to_create_a_new_account_modify_the_username_and_email_address___If_you_have_forgotten_your_password_we_can_send_you_a_link_to_reset_your_password), dialogText());
        type(login.form.passwordInput, "pass1234");
        login.loginButton.performClick();
        assertTrue(guidesOpened());
        assertEquals(user.id, AuthHelper.getUserId(activity));
    }

    @Test
    public void emailLoginScreenKeepsTheUserWhoseGuidesTheNextStartDownloads() throws Exception {
        Store.User user = user("longpass99");
        // The guide is only checked after a second start. This shows that the user kept by the
        // email login is the one whose guides the next launch stores in ZGUIDE.
        user.guides.add(new JSONObject().put("id", 601).put("name", "Oslo").put("sku", "oslo"));
        start(null);
        tap(R.id.login_email);
        EmailLoginFragment email = shown(EmailLoginFragment.class);
        email.emailField.setTextValue(user.email);
        email.passwordField.setTextValue("longpass99");
        email.signInButton.performClick();
        assertTrue(guidesOpened());
        assertEquals(user.id, AuthHelper.getUserId(activity));
        start(null);
        assertTrue(guideStored(601));
    }

    private boolean guideStored(int id) throws InterruptedException {
        // Counts the ZGUIDE rows whose ZIDMTRIP equals the id. Db.await polls until exactly one
        // row is there.
        return testsupport.Db.await(() -> android.database.DatabaseUtils.longForQuery(
                app.util5.SqlDatabase.getInstance(activity).getDatabase(), "SELECT count(*) FROM ZGUIDE WHERE ZIDMTRIP=" + id, null) == 1);
    }

    @Test
    public void signUpThenTheNextStartDownloadsTheGuidesAndObtOpensItsPage() throws Exception {
        start(null);
        tap(R.id.login_sign_up);
        SignUpFragment form = shown(SignUpFragment.class);
        String email = "new@mail.example";
        form.binding.firstNameInput.setTextValue("Ola");
        form.binding.lastNameInput.setTextValue("Hansen");
        form.binding.passwordInput.setTextValue("goodpass1");
        form.binding.nicknameInput.setTextValue("Bergen");
        form.binding.emailInput.setTextValue(email);
        // Starting waitingValidationBtn submits the sign-up form without a tap.
        form.binding.topBar.waitingValidationBtn.start();
        assertTrue(guidesOpened());
        Store.User created = server.store().user(email);
        created.guides.add(new JSONObject().put("id", 602).put("name", "Bergen").put("sku", "bergen"));
        start("mtrip://obt");
        assertTrue(guideStored(602));
        assertNull(shown(LoginFragment.class));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.guides_root).getVisibility());
        await(() -> activity.getSupportFragmentManager().findFragmentByTag(TravellerOverviewDialogs.TAG) != null);
        Fragment obt = activity.getSupportFragmentManager().findFragmentByTag(TravellerOverviewDialogs.TAG);
        String url = obt.requireArguments().getString("url");
        // The link must carry the id and token the server issued for the new user, and fetching it
        // must get a 200.
        assertTrue(url.endsWith("/travelers/" + created.id + "/obt_sso_link?token=" + created.token));
        assertEquals(200, network.HttpClient.request("GET", url, null, null, true, activity).code);
    }

    @Test
    public void signUpOpensTheGuidesThoughTheGuidesListFails() throws Exception {
        start(null);
        tap(R.id.login_sign_up);
        SignUpFragment form = shown(SignUpFragment.class);
        form.binding.firstNameInput.setTextValue("Ola");
        form.binding.lastNameInput.setTextValue("Hansen");
        form.binding.passwordInput.setTextValue("goodpass1");
        form.binding.nicknameInput.setTextValue("Bergen");
        form.binding.emailInput.setTextValue("down" + System.nanoTime() + "@mail.example");
        // The guides list is set to fail before submitting, so the guides screen must open even
        // though that list cannot be loaded.
        server.store().guidesDown = true;
        form.binding.topBar.waitingValidationBtn.start();
        assertTrue(guidesOpened());
    }

    @Test
    public void oktaRefusalThenAPasswordLogsInAndOktaSignsIn() throws Exception {
        // An Okta account the stub no longer holds when the token comes is refused.
        Store.User gone = user("unused22");
        gone.loginMode = "okta";
        start(null);
        LoginFragment refused = shown(LoginFragment.class);
        type(refused.form.loginInput, gone.email);
        refused.loginButton.performClick();
        // The login mode said Okta once the button stays loading for the Okta sign-in.
        for (int i = 0; i < 500 && refused.loginButton.isAutoEndLoading(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // With the user gone from usersByEmail, the sign-in is refused with a dialog that names
        // the email.
        server.store().usersByEmail.remove(gone.email);
        await(() -> dialogText() != null);
        assertTrue(dialogText().contains(gone.email));
        Store.User held = user("pass5678");
        type(refused.form.loginInput, held.email);
        refused.loginButton.performClick();
        await(() -> refused.form.passwordMode);
        type(refused.form.passwordInput, "pass5678");
        refused.loginButton.performClick();
        assertTrue(guidesOpened());
        assertEquals(held.id, AuthHelper.getUserId(activity));
        // clear signs the held user out, so the next start shows the login screen again.
        AuthHelper.clear(activity);
        Store.User user = server.store().addUser("ola+" + System.nanoTime() + "@mail.example", "unused11"); // "+" kept in the mode lookup
        user.loginMode = "okta";
        start(null);
        LoginFragment login = shown(LoginFragment.class);
        type(login.form.loginInput, user.email);
        login.loginButton.performClick();
        assertTrue(guidesOpened());
        assertEquals(user.id, AuthHelper.getUserId(activity));
    }

    @Test
    public void bookingCodeRefusesAWrongNameAndSignsInTheTraveller() throws Exception {
        Store.User user = user("booked123");
        user.firstName = "Kari";
        user.lastName = "Nordmann";
        JSONObject guide = new JSONObject().put("voyage_id", 88);
        server.store().addBooking("BK" + user.id, guide);
        user.guides.add(guide);
        start(null);
        tap(R.id.login_import_booking);
        // The import screen is started for a result. Robolectric only records that start, so the
        // test builds ImportLoginActivity from the captured intent.
        Intent opened = shadowOf(activity).getNextStartedActivityForResult().intent;
        ImportLoginActivity importing = Robolectric.buildActivity(ImportLoginActivity.class, opened).setup().get();
        ImportLoginFragment screen = shown(importing, ImportLoginFragment.class);
        type(screen.form.first, "Kari");
        type(screen.form.second, "Hansen");
        // The code is typed in lower case, unlike the stored "BK" form. The second attempt is
        // accepted, so the code matches regardless of case.
        type(screen.form.third, "bk" + user.id);
        View importButton = screen.requireView().findViewById(R.id.import_button);
        importButton.performClick();
        await(() -> dialogText(importing) != null);
        // -1 is the id read when nobody is signed in; the wrong last name keeps it that way.
        assertEquals(-1, AuthHelper.getUserId(activity));
        type(screen.form.second, "Nordmann");
        importButton.performClick();
        await(importing::isFinishing);
        assertEquals(user.id, AuthHelper.getUserId(activity));
        // The launcher only opens the guides after it is handed the import activity's result code.
        shadowOf(activity).receiveResult(opened, shadowOf(importing).getResultCode(), null);
        assertTrue(guidesOpened());
    }

    @Test
    public void createdAccountInTheLoginDialogOpensTheGuides() throws Exception {
        start(null);
        LoginFragment login = tap(R.id.login_create_account);
        // LoginDialog lives in LoginFragment's child manager, so shown() would not find it.
        LoginDialog dialog = (LoginDialog) login.getChildFragmentManager().findFragmentByTag(LoginDialog.TAG);
        String email = "dialog@mail.example";
        dialog.usernameField.setText("kari");
        dialog.emailField.setText(email);
        dialog.passwordField.setText("secret77");
        dialog.confirmPasswordField.setText("secret77");
        dialog.requireView().findViewById(R.id.login_dialog_submit).performClick();
        assertTrue(guidesOpened());
        assertEquals(server.store().user(email).id, AuthHelper.getUserId(activity));
    }

    @Test
    public void loginDialogOffersThePasswordResetForAHeldAccountsWrongPassword() throws Exception {
        Store.User held = user("secret88");
        held.username = "kari";
        start(null);
        androidx.fragment.app.FragmentManager shownBy = tap(R.id.login_create_account).getChildFragmentManager();
        LoginDialog dialog = (LoginDialog) shownBy.findFragmentByTag(LoginDialog.TAG);
        dialog.usernameField.setText("kari");
        dialog.emailField.setText(held.email);
        dialog.passwordField.setText("wrong777");
        dialog.confirmPasswordField.setText("wrong777");
        dialog.requireView().findViewById(R.id.login_dialog_submit).performClick();
        // The reset offer is a DialogHelper under tag "56900" in that same child manager. Clicking
        // its positive button makes the server count one reset in passwordResets.
        await(() -> shownBy.findFragmentByTag("56900") != null);
        DialogHelper offer = (DialogHelper) shownBy.findFragmentByTag("56900");
        ((androidx.appcompat.app.AlertDialog) offer.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> held.passwordResets == 1);
        assertEquals(1, held.passwordResets);
        start(null); // the next start: nobody is signed in, and no trip sync is asked for
        assertTrue(shown(LoginFragment.class).isVisible());
        // No unique work under the GuideUtils class name plus "::2009_2001" means the refused
        // login left no sync queued.
        assertTrue(androidx.work.WorkManager.getInstance(activity).getWorkInfosForUniqueWork(
                app.util2.GuideUtils.class.getName() + "::2009_2001").get().isEmpty());
    }

    @Test
    public void refusedBplusActivationShowsTheCodesMessage() throws Exception {
        // signIn stores a user before the launch, so start goes past the login screen.
        // BPlusFragment is then added by hand over the content.
        StubBackend.signIn(RuntimeEnvironment.getApplication(), "bplus@mail.example");
        start(null);
        BPlusFragment bplus = new BPlusFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, bplus).commitNow();
        bplus.binding.usernameField.setTextValue("bplus@mail.example");
        bplus.binding.passwordField.setTextValue("nope");
        bplus.submitButton.performClick();
        await(() -> dialogText() != null);
        // The refused credentials must show the text of R.string.JTB1.
        assertEquals(activity.getString(R.string.JTB1), dialogText());
    }
}
