/*
 * Default methods forward every dialog button click to the LoginDialog found in this fragment's
 * child manager, and drop the click when none is open.
 */
package auth;

import androidx.fragment.app.Fragment;

import dialogs.DialogHelper;

/**
 * A fragment that opened a LoginDialog (as a child) and continues once the user is logged in or
 * signed up. The message dialogs the LoginDialog raises are shown beside it, so their answers reach
 * this host; by default it hands them on to its LoginDialog.
 */
public interface LoginHost extends DialogHelper.ButtonListener {

    /** The dialog in the given mode (51/54 login, 52/55 account creation) succeeded. */
    void onLoginCompleted(int mode);

    /** The LoginDialog open in this host, or null. */
    default LoginDialog findLoginDialog() {
        // Implementers must be Fragments, or this cast fails with ClassCastException. The tag
        // matches the one LoginDialog.show uses with the child manager.
        Fragment dialog = ((Fragment) this).getChildFragmentManager().findFragmentByTag(LoginDialog.TAG);
        // A different kind of fragment under the same tag gives null, as does an empty slot.
        return dialog instanceof LoginDialog ? (LoginDialog) dialog : null;
    }

    @Override
    default void onPositiveBtnClick(int dialogId, String tag, Object data) {
        LoginDialog dialog = findLoginDialog();
        // A click arriving after the dialog closed is dropped.
        if (dialog != null) {
            dialog.onPositiveBtnClick(dialogId, tag, data);
        }
    }

    @Override
    default void onNegativeBtnClick(int dialogId, String tag, Object data) {
        LoginDialog dialog = findLoginDialog();
        if (dialog != null) {
            dialog.onNegativeBtnClick(dialogId, tag, data);
        }
    }

    @Override
    default void onNeutralBtnClick(int dialogId, String tag, Object data) {
        LoginDialog dialog = findLoginDialog();
        if (dialog != null) {
            dialog.onNeutralBtnClick(dialogId, tag, data);
        }
    }
}
