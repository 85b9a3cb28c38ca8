/*
 * Shows a login or account-creation form chosen by the mode argument, and handles the answers of
 * its follow-up message dialogs. onCreate reads the mode, and onViewCreated adapts the fields and
 * wires submit. Positive answers send a password-reset or confirmation e-mail on a background
 * thread, and report shows the outcome on the main thread.
 */
package auth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.acis.guides.R;

import app.holder.Delegate;
import app.util2.GuideUtils;
import app.util4.AppHelper;
import app.util5.SqlDatabase;
import dialogs.DialogHelper;
import tasks.BackgroundTaskRunner;
import tasks.EventBus;

/**
 * Logs in (modes 51 and 54: e-mail and password) or creates an account (modes 52 and 55: user
 * name, e-mail, password twice). The host fragment, when it is a LoginHost, hears of the success.
 * Its answers to the confirmation dialogs: resend the confirmation e-mail, send a password reset.
 */
public class LoginDialog extends DialogFragment implements DialogHelper.ButtonListener {

    public static final String ARG_MODE = "mode";
    /**
     * Child-fragment tag; LoginHost.findLoginDialog looks the dialog up by it.
     */
    public static final String TAG = "login_dialog";
    /** Dialog id of the forgot-password question (code 203). */
    public static final int FORGOT_PASSWORD_DIALOG = 56900;
    /** Shortest password accepted. */
    public static final int MIN_PASSWORD_LENGTH = 6;

    public EditText usernameField;
    public EditText emailField;
    public EditText passwordField;
    public EditText confirmPasswordField;
    /**
     * Holds 51 until onCreate reads the argument; modes 52 and 55 mean account creation.
     */
    public int mode = 51;

    /** Opens the dialog in the mode, as a child of the host (which may be a LoginHost). */
    public static void show(int mode, Fragment host) {
        LoginDialog dialog = new LoginDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_MODE, mode);
        dialog.setArguments(args);
        // The dialog is shown in the host's child manager, which is where LoginHost searches for
        // it.
        dialog.show(host.getChildFragmentManager(), TAG);
    }

    /** True when the password field holds at least MIN_PASSWORD_LENGTH characters; marks it otherwise. */
    public static boolean validatePassword(LoginDialog dialog, EditText field) {
        // For example, a 5-character entry fails and the field shows the error with 6 filled in,
        // while 6 characters pass without touching the field.
        String password = field.getText().toString();
        if (password.length() >= MIN_PASSWORD_LENGTH) {
            return true;
        }
        field.setError(dialog.getString(R.string.Please_enter_a_password_of_at_least_decimalValue_characters,
                MIN_PASSWORD_LENGTH));
        return false;
    }

    /** The app database (the user's data is stored there after login). */
    public SqlDatabase getDataSource() {
        return SqlDatabase.getInstance(requireContext().getApplicationContext());
    }

    private boolean isCreateMode() {
        return mode == 52 || mode == 55;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing Bundle and a missing key both fall back to mode 51.
        mode = getArguments() == null ? 51 : getArguments().getInt(ARG_MODE, 51);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_login, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        usernameField = view.findViewById(R.id.login_dialog_username);
        emailField = view.findViewById(R.id.login_dialog_email);
        passwordField = view.findViewById(R.id.login_dialog_password);
        confirmPasswordField = view.findViewById(R.id.login_dialog_confirm_password);
        // Create mode adds the username and confirm-password fields; login mode hides them with
        // GONE so they take no space.
        boolean create = isCreateMode();
        usernameField.setVisibility(create ? View.VISIBLE : View.GONE);
        confirmPasswordField.setVisibility(create ? View.VISIBLE : View.GONE);
        ((TextView) view.findViewById(R.id.login_dialog_title)).setText(create ? R.string.Create_an_account : R.string.Log_in);
        TextView submit = view.findViewById(R.id.login_dialog_submit);
        submit.setText(create ? R.string.Create_an_account : R.string.Log_in);
        // The click hands a Delegate of this dialog to BackgroundTaskRunner.execute rather than
        // doing the work inline.
        submit.setOnClickListener(v -> BackgroundTaskRunner.execute(new Delegate(this, 0)));
    }

    @Override
    public void onPositiveBtnClick(int dialogId, String tag, Object data) {
        // Captured before leaving the main thread, because requireContext fails once the dialog is
        // detached and the background task must not depend on it.
        final android.content.Context context = requireContext().getApplicationContext();
        // The e-mail carried by the answering dialog wins; otherwise the form's e-mail field is
        // used.
        final String email = data != null ? data.toString() : emailField.getText().toString();
        // FORGOT_PASSWORD_DIALOG asks for a password reset, and the confirmation question uses its
        // string resource id as its dialog id. Any other id does nothing.
        if (dialogId == FORGOT_PASSWORD_DIALOG) {
            EventBus.executeInBackground(() -> report(GuideUtils.sendPasswordReset(context, email),
                    R.string.An_email_with_your_authentication_information_has_been_sent_to_STRING, email));
        } else if (dialogId == R.string.Please_confirm_your_account_before_logging_in___If_you_did_not_receive_a_confirmation_email__please_check_your_spam_folder_or_click_here_to_resend_the_confirmation_email__) {
            EventBus.executeInBackground(() -> report(GuideUtils.resendUserConfirmation(context, email),
                    R.string.We_have_sent_you_an_email_to_confirm_your_email_address_and_validate_your_new_account, email));
        }
    }

    /** Tells the user whether the e-mail went out (HTTP status 2xx). */
    private void report(int status, int sentMessage, String email) {
        // The status arrives on a background thread, and showing dialogs needs the main thread.
        EventBus.runOnMain(() -> {
            // The dialog may have been dismissed while the request ran; getString would then
            // throw, so the message is dropped.
            if (!isAdded()) {
                return;
            }
            // For example, 200 or 204 show the sent message with the e-mail, while 400, 500 or any
            // status below 200 show the retry error.
            if (status >= 200 && status < 300) {
                AppHelper.showOkMessageText(getString(sentMessage, email), this);
            } else {
                AppHelper.showErrorDialog(R.string.Authentication_failed, R.string.Please_retry, this);
            }
        });
    }

    @Override
    public void onNegativeBtnClick(int dialogId, String tag, Object data) {
        // OK / Cancel: the dialog closes and the form stays as it is
    }

    @Override
    public void onNeutralBtnClick(int dialogId, String tag, Object data) {
        // no neutral button in these dialogs
    }
}
