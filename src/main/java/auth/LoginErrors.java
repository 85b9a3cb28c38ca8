/*
 * Turns a failed login into the message shown to the user, choosing by the HTTP response code, and
 * logs an analytics event when a password is required.
 */
package auth;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.acis.guides.R;

import app.util4.AppHelper;
import common.Analytics;
import fragments.FragmentUtils;
import network.HttpResponse;

/** What the login screen tells the user when a login did not go through. */
public final class LoginErrors {

    private LoginErrors() {
    }

    /** The account logs in with a password: the password step is shown (logged for analytics). */
    public static void onPasswordRequired(FragmentActivity activity) {
        // A null activity skips the event; this method never shows anything on screen.
        if (activity == null) {
            return;
        }
        Bundle params = new Bundle();
        params.putString("action", "password_required");
        Analytics.logEvent(activity, "login", params);
    }

    /**
     * Shows why the login failed: 201 unknown login, 203 wrong password, 240 the password must be
     * reset, no answer (-1 or less) the network, anything else a generic failure with the server's
     * message when it sent one.
     */
    public static void showLoginError(HttpResponse result, String login, FragmentActivity activity) {
        // No dialog is raised on a finishing activity.
        if (FragmentUtils.isActivityFinishing(activity)) {
            return;
        }
        // A null response is treated like no answer: code -1 leads to the no-connection message.
        int code = result == null ? -1 : result.code;
        switch (code) {
            case 201:
                // A null login is shown as an empty string inside the message.
                AppHelper.showCancelDialogText(activity.getString(
                        R.string.The_email_address_STRING_does_not_match_any_account___Please_enter_the_email_associated_to_your_account,
                        login == null ? "" : login), activity);
                break;
            case 203:
                AppHelper.showErrorDialog(
                        R.string.The_login_information_corresponds_to_an_account_but_the_password_is_incorrect,
                        R.string.If_you_want_to_create_a_new_account_modify_the_username_and_email_address___If_you_have_forgotten_your_password_we_can_send_you_a_link_to_reset_your_password,
                        activity);
                break;
            case 240:
                AppHelper.showErrorStringRes(R.string.Your_password_must_be_reset_before_you_can_log_in, activity);
                break;
            default:
                // Any negative code means there was no server answer, so -1 shows the
                // not-connected message, while 0 or 500 go on to the server's message or the
                // generic retry dialog.
                if (code < 0) {
                    AppHelper.showErrorStringRes(
                            R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_signing_in,
                            activity);
                } else if (HttpResponse.hasErrorMessage(result)) {
                    // Only reached with a non-null result, since a null result already took the
                    // negative-code branch.
                    AppHelper.showErrorMessage(activity.getString(R.string.Authentication_failed), result.getMessage(),
                            activity);
                } else {
                    AppHelper.showErrorDialog(R.string.Authentication_failed, R.string.Please_retry, activity);
                }
                break;
        }
    }
}
