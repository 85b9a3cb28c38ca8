/*
 * The login screen, which also leads to the other sign-in screens and runs a two-step login. The
 * login button runs MultiTypeDelegate kind 6 for this fragment. When the account needs Okta,
 * startOktaSignIn stores the access token as a tag on the button and clicks it again, so the
 * second run can use the token. The button's end callback clears the token after each run. The
 * other buttons open the forgot-password, e-mail, SSO or sign-up screens, start the booking
 * import, or open the account dialog, and each successful path ends in the guides screen.
 */
package login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.acis.guides.R;
import com.okta.oidc.OktaSignIn;
import com.velbevik.view.account.login.ImportLoginActivity;
import com.velbevik.view.component.EditTextFrameLayout;

import app.dispatch.MultiTypeDelegate;
import app.util2.GuideUtils;
import app.util4.AppHelper;
import app.util5.SqlDatabase;
import auth.LoginDialog;
import auth.LoginHost;
import common.StringUtils;
import fragments.FragmentUtils;
import fragments.TaskFragment;
import network.HttpResponse;
import signin.EmailLoginFragment;
import signin.SsoLoginFragment;
import signup.SignUpFragment;
import widgets.LoadingButton;

/**
 * The login screen: the user gives an e-mail or user name; the server says whether the account
 * logs in through Okta or with a password, then the matching step follows.
 */
public class LoginFragment extends TaskFragment implements LoginHost {

    public LoadingButton loginButton;
    public LoginForm form;
    /** The booking-code import, in a screen of its own: its result 855 means the traveller is signed in. */
    private final ActivityResultLauncher<Intent> importLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == 855) {
                    onLoggedIn();
                }
            });

    /** True when the button carries an Okta token (tag com_okta_key_token), i.e. the Okta step is done. */
    public static boolean hasOktaToken(View loginButton) {
        // The tag is read through toStringOrEmpty, so a missing tag and an empty token both count
        // as no token.
        return loginButton != null
                && !StringUtils.isEmpty(StringUtils.toStringOrEmpty(loginButton.getTag(R.string.com_okta_key_token)));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        form = new LoginForm(view);
        loginButton = view.findViewById(R.id.login_button);
        // The second callback runs when a login task ends. It clears the token so the next tap
        // starts without it, and re-enables the inputs only if the button is not loading again.
        loginButton.setTask(new MultiTypeDelegate(this, 6), () -> {
            // an Okta token serves the one login it was got for
            loginButton.setTag(R.string.com_okta_key_token, null);
            if (!loginButton.isLoading()) {
                form.enableInputs();
            }
        });
        // Each link replaces this screen in its container and adds the change to the back stack,
        // so Back returns to the login.
        view.findViewById(R.id.login_forgot_password).setOnClickListener(v -> open(new CoilLoader()));
        view.findViewById(R.id.login_import_booking).setOnClickListener(
                v -> importLauncher.launch(new Intent(requireContext(), ImportLoginActivity.class)));
        view.findViewById(R.id.login_email).setOnClickListener(v -> open(new EmailLoginFragment()));
        view.findViewById(R.id.login_sso).setOnClickListener(v -> {
            SsoLoginFragment sso = new SsoLoginFragment();
            Bundle args = new Bundle();
            // The SSO screen receives its provider list in its arguments bundle.
            args.putStringArray(SsoLoginFragment.ARG_PROVIDERS, new String[]{"okta", "azure"});
            sso.setArguments(args);
            open(sso);
        });
        view.findViewById(R.id.login_sign_up).setOnClickListener(v -> open(new SignUpFragment()));
        // The dialog is shown with this fragment as its LoginHost, so its completion arrives in
        // onLoginCompleted.
        view.findViewById(R.id.login_create_account).setOnClickListener(v -> LoginDialog.show(52, this));
    }

    /** The account made in the LoginDialog is signed in: the guides screen opens. */
    @Override
    public void onLoginCompleted(int mode) {
        // The mode is not read: every completed login opens the guides screen.
        onLoggedIn();
    }

    private void open(androidx.fragment.app.Fragment screen) {
        // The container id comes from the parent of this fragment's view, so open must only run
        // while that view exists, as it does from the click handlers.
        getParentFragmentManager().beginTransaction()
                .replace(((View) getView().getParent()).getId(), screen)
                .addToBackStack(null)
                .commit();
    }

    /**
     * The account logs in through Okta: signs the login in with Okta, keeps the token on the
     * button and runs the login again, which then logs in with the token.
     */
    public void startOktaSignIn() {
        FragmentActivity activity = getActivity();
        // Okta sign-in starts with the login as typed. Its callbacks may arrive after the fragment
        // is gone, so each one checks the fragment first.
        OktaSignIn.signIn(activity, form.getLogin(), new OktaSignIn.Callback() {
            @Override
            public void onSuccess(String accessToken) {
                if (FragmentUtils.isFragmentInvalid(LoginFragment.this)) {
                    return;
                }
                // Storing the token, clearing the loading state and clicking the button reruns the
                // login task, which can then read the token through hasOktaToken.
                loginButton.setTag(R.string.com_okta_key_token, accessToken);
                loginButton.resetLoading();
                loginButton.performClick();
            }

            @Override
            public void onError(String message) {
                if (FragmentUtils.isFragmentInvalid(LoginFragment.this)) {
                    return;
                }
                // On failure the button and inputs are reset so the user can retry, and an error
                // dialog is shown.
                loginButton.resetLoading();
                form.enableInputs();
                AppHelper.showErrorDialog(R.string.Authentication_failed, R.string.Please_retry, activity);
            }
        });
    }

    /** The user is logged in: the guides screen opens. */
    public void onLoggedIn() {
        FragmentUtils.openGuides(requireActivity());
    }

    /** The login form: login, then (for password accounts) the password. */
    public static class LoginForm {

        public final View loginInput;
        public final View passwordInput;
        public final View passwordOptions;
        public final View passwordContainer;
        /** True once the server said the account logs in with a password. */
        public boolean passwordMode;

        LoginForm(View root) {
            loginInput = root.findViewById(R.id.login_input);
            passwordInput = root.findViewById(R.id.login_password_input);
            passwordOptions = root.findViewById(R.id.login_forgot_password);
            passwordContainer = root.findViewById(R.id.login_password_container);
        }

        /** The login as typed, without surrounding blanks. */
        public String getLogin() {
            // Trimmed, so blanks around the login neither pass validate nor reach the server.
            return ((EditTextFrameLayout) loginInput).getText().toString().trim();
        }

        private String getPassword() {
            // The password is not trimmed, so blanks in it are kept.
            return ((EditTextFrameLayout) passwordInput).getText().toString();
        }

        /** Marks what is missing: the login, and in password mode the password. */
        public boolean validate(FragmentActivity activity) {
            if (activity == null) {
                return false;
            }
            // Only the first missing field gets an error: when the login is empty, the password is
            // not checked.
            if (StringUtils.isEmpty(getLogin())) {
                ((EditTextFrameLayout) loginInput).setError(
                        activity.getString(R.string.You_must_provide_a_valid_email_address_or_username));
                return false;
            }
            // The password is required only after the server has put the form in password mode;
            // before that an empty password passes.
            if (passwordMode && StringUtils.isEmpty(getPassword())) {
                ((EditTextFrameLayout) passwordInput).setError(
                        activity.getString(R.string.Please_provide_a_valid_email_and_password));
                return false;
            }
            return true;
        }

        public void disableInputs() {
            loginInput.setEnabled(false);
            passwordInput.setEnabled(false);
        }

        public void enableInputs() {
            loginInput.setEnabled(true);
            passwordInput.setEnabled(true);
        }

        /** The login with the login and password as they are now. */
        public LoginRequest buildLoginRequest(Context context) {
            return new LoginRequest(getLogin(), getPassword(), context);
        }
    }

    /** A login with e-mail (or user name) and password through the account API. */
    public static class LoginRequest {

        private final String login;
        private final String password;
        private final Context context;

        LoginRequest(String login, String password, Context context) {
            this.login = login;
            this.password = password;
            this.context = context;
        }

        /** Logs in; the response carries the login's result code (-1 when it failed to run). */
        public HttpResponse execute() {
            // Only the login, the password and the method "email_password" carry values; the other
            // arguments are empty or null.
            int code = GuideUtils.login(login, password, "", "", "", "", "", "email_password", null, null, "",
                    SqlDatabase.getInstance(context), context);
            // The response carries only the code, with a null body, so callers can check the code
            // alone.
            return new HttpResponse(code, null);
        }
    }
}
