/*
 * Serves both as the app's alert dialog and as a permission helper. As a dialog, createArguments
 * packs every setting into a Bundle, show attaches a new instance under the id's tag,
 * onCreateDialog builds an AlertDialog from that Bundle, and each click goes through onButton to
 * findListener. As a helper, the second constructor registers a permission launcher, request shows
 * the explanation through showConfirm, the host forwards that dialog's clicks to handlePositive or
 * handleNegative, and release unregisters the launcher. The two roles share only the class and its
 * static methods.
 */
package dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * The app's message and confirmation dialog: title, message and up to three buttons, read from its
 * arguments. A click is reported to the parent fragment, else to the activity, when it implements
 * {@link ButtonListener}, with the dialog id, the fragment tag and the dialog's data.
 */
public class DialogHelper extends DialogFragment {

    /** Receives the button clicks of the app's dialogs. */
    public interface ButtonListener {
        /**
         * tag is the fragment tag, which show sets to the decimal form of the dialog id; data is
         * the string stored under KEY_DATA and may be null.
         */
        void onPositiveBtnClick(int dialogId, String tag, Object data);

        void onNegativeBtnClick(int dialogId, String tag, Object data);

        void onNeutralBtnClick(int dialogId, String tag, Object data);
    }

    /** Argument keys, shared with {@link LoadingDialog}. */
    public static final String KEY_DIALOG_ID = "facebook-session";
    /**
     * createArguments stores each setting under these keys, and onCreateDialog and onButton read
     * it back.
     */
    public static final String KEY_TITLE = "KEY_TITLE";
    public static final String KEY_BTN_POSITIVE = "KEY_BTN_POSITIVE";
    public static final String KEY_BTN_NEUTRAL = "KEY_BTN_NEUTRAL";
    public static final String KEY_BTN_NEGATIVE = "KEY_BTN_NEGATIVE";
    public static final String KEY_TEXT = "KY_TEXT";
    public static final String KEY_DATA = "KY_DATA";
    public static final String KEY_EXTRA = "KEY_EXTRA";
    public static final String KEY_NOT_CANCELABLE = "KEY_NOT_CANCELABLE";
    public static final String KEY_HTML = "KEY_HTML";
    public static final String KEY_OPEN_SETTINGS = "KEY_OPEN_SETTINGS";

    /**
     * Public no-argument constructor: the fragment framework recreates dialogs with it and
     * restores the arguments Bundle, which is why all settings live there rather than in fields.
     */
    public DialogHelper() {
    }

    /**
     * Arguments of a dialog: id, title, positive / neutral / negative button texts (a null text
     * leaves the button out), message, data handed back on clicks, an extra string, whether a tap
     * outside or Back may not close it, whether the message is HTML, and whether the positive
     * button opens the system's network settings.
     */
    public static Bundle createArguments(int dialogId, String title, String positiveButton, String neutralButton,
                                         String negativeButton, String message, String data, String extra,
                                         boolean notCancelable, boolean htmlMessage, boolean openSettings) {
        // putString with a null text stores null, so getString later returns null and that title,
        // message or button is left out.
        Bundle args = new Bundle();
        args.putInt(KEY_DIALOG_ID, dialogId);
        args.putString(KEY_TITLE, title);
        args.putString(KEY_BTN_POSITIVE, positiveButton);
        args.putString(KEY_BTN_NEUTRAL, neutralButton);
        args.putString(KEY_BTN_NEGATIVE, negativeButton);
        args.putString(KEY_TEXT, message);
        args.putString(KEY_DATA, data);
        args.putString(KEY_EXTRA, extra);
        args.putBoolean(KEY_NOT_CANCELABLE, notCancelable);
        args.putBoolean(KEY_HTML, htmlMessage);
        args.putBoolean(KEY_OPEN_SETTINGS, openSettings);
        return args;
    }

    /** Shows a dialog under the tag of its id, replacing one already shown under that tag. */
    static void show(Bundle args, FragmentManager fragmentManager) {
        // Committing a fragment after its manager has saved state throws IllegalStateException, so
        // the dialog is dropped silently in that case, as it is when there is no manager.
        if (fragmentManager == null || fragmentManager.isStateSaved()) {
            return;
        }
        // E.g. id 4601 gives tag "4601", so the same id is never shown twice at once.
        String tag = String.valueOf(args.getInt(KEY_DIALOG_ID));
        FragmentHelper.dismissByTag(fragmentManager, tag);
        DialogHelper dialog = new DialogHelper();
        dialog.setArguments(args);
        dialog.show(fragmentManager, tag);
    }

    /** The no-network dialog: a title, a message, a button opening the network settings and a second button. */
    public static void showWithSettings(int dialogId, String title, String settingsButton, String otherButton,
                                        String message, String data, FragmentManager fragmentManager) {
        // The settings button is the positive one, which onButton pairs with openSettings; the
        // other button is negative.
        show(createArguments(dialogId, title, settingsButton, null, otherButton, message, data, null,
                false, false, true), fragmentManager);
    }

    /** A message with one button. */
    public static void showMessage(int dialogId, String button, String message, FragmentManager fragmentManager) {
        show(createArguments(dialogId, null, button, null, null, message, null, null,
                false, false, false), fragmentManager);
    }

    /** A question with a positive and a negative button; {@code data} comes back with the click. */
    public static void showConfirm(int dialogId, String positiveButton, String negativeButton, String message,
                                   String data, boolean notCancelable, FragmentManager fragmentManager) {
        show(createArguments(dialogId, null, positiveButton, null, negativeButton, message, data, null,
                notCancelable, false, false), fragmentManager);
    }

    /** A titled message with one button. */
    public static void showTitledMessage(String title, String button, String message, FragmentManager fragmentManager) {
        // All titled messages use id 0, so they share tag "0" and replace one another, and
        // listeners see dialogId 0.
        show(createArguments(0, title, button, null, null, message, null, null,
                false, false, false), fragmentManager);
    }

    public int getDialogId() {
        Bundle args = getArguments();
        return args == null ? 0 : args.getInt(KEY_DIALOG_ID);
    }

    public String getData() {
        Bundle args = getArguments();
        return args == null ? null : args.getString(KEY_DATA);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Missing arguments are read as an empty Bundle, which yields a cancellable dialog with no
        // title, message or buttons.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        String title = args.getString(KEY_TITLE);
        if (title != null) {
            builder.setTitle(title);
        }
        String message = args.getString(KEY_TEXT);
        if (message != null) {
            // HTML is parsed in legacy mode only when KEY_HTML is set; otherwise the text is shown
            // as written.
            builder.setMessage(args.getBoolean(KEY_HTML)
                    ? androidx.core.text.HtmlCompat.fromHtml(message, androidx.core.text.HtmlCompat.FROM_HTML_MODE_LEGACY)
                    : message);
        }
        String positive = args.getString(KEY_BTN_POSITIVE);
        if (positive != null) {
            // All three buttons route to onButton with the framework's which constant, which
            // decides the listener method.
            builder.setPositiveButton(positive, (d, which) -> onButton(which));
        }
        String neutral = args.getString(KEY_BTN_NEUTRAL);
        if (neutral != null) {
            builder.setNeutralButton(neutral, (d, which) -> onButton(which));
        }
        String negative = args.getString(KEY_BTN_NEGATIVE);
        if (negative != null) {
            builder.setNegativeButton(negative, (d, which) -> onButton(which));
        }
        // DialogFragment's cancelable flag governs both Back and a tap outside, so one flag covers
        // both.
        setCancelable(!args.getBoolean(KEY_NOT_CANCELABLE));
        return builder.create();
    }

    private void onButton(int which) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        // The network settings open before the listener hears the click; when no activity handles
        // that screen, the general settings screen is started instead.
        if (which == DialogInterface.BUTTON_POSITIVE && args.getBoolean(KEY_OPEN_SETTINGS)) {
            try {
                startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        }
        ButtonListener listener = findListener();
        if (listener == null) {
            return;
        }
        int dialogId = getDialogId();
        String data = getData();
        // Any which value other than positive or negative is reported as neutral.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            listener.onPositiveBtnClick(dialogId, getTag(), data);
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            listener.onNegativeBtnClick(dialogId, getTag(), data);
        } else {
            listener.onNeutralBtnClick(dialogId, getTag(), data);
        }
    }

    /** The parent fragment when it listens, else the activity when it listens, else null. */
    ButtonListener findListener() {
        // The parent fragment is checked first, so a dialog shown in a fragment's child fragment
        // manager reports to that fragment even when the activity also listens.
        Fragment parent = getParentFragment();
        if (parent instanceof ButtonListener) {
            return (ButtonListener) parent;
        }
        if (getActivity() instanceof ButtonListener) {
            return (ButtonListener) getActivity();
        }
        return null;
    }

    // ----- helper role (general settings): asks for a permission behind an explanation dialog -----

    /** Request code of the permission this helper asks for. */
    public int requestCode;
    /** Id of the explanation dialog; its OK launches the system request. */
    public int explanationDialogId;
    /**
     * Passed to the explanation dialog; when true, Back and an outside tap can't close it.
     */
    public boolean notCancelable;
    private androidx.activity.result.ActivityResultCallback<Boolean> resultCallback;
    private Fragment host;
    /**
     * Launcher for the system permission request; null after release.
     */
    private androidx.activity.result.ActivityResultLauncher<String> permissionLauncher;
    /**
     * Permission named by the last request call, which handlePositive launches.
     */
    private String pendingPermission;

    /** A helper (not shown itself) that asks its host's user for a permission; the answer goes to resultCallback. */
    public DialogHelper(int requestCode, int explanationDialogId, boolean notCancelable,
                        androidx.activity.result.ActivityResultCallback<Boolean> resultCallback, Fragment host) {
        this.requestCode = requestCode;
        this.explanationDialogId = explanationDialogId;
        this.notCancelable = notCancelable;
        this.resultCallback = resultCallback;
        this.host = host;
        // Registered through the activity's ActivityResultRegistry with a key built from the
        // request code and this object's identity hash, so two helpers with the same code get
        // separate keys. A registration made this way is not tied to a lifecycle and lasts until
        // unregister, which is why release exists; requireActivity throws when the host is not
        // attached.
        this.permissionLauncher = host.requireActivity().getActivityResultRegistry().register(
                "permission_" + requestCode + "_" + System.identityHashCode(this),
                new androidx.activity.result.contract.ActivityResultContracts.RequestPermission(), resultCallback);
    }

    /** Explains why the permission is needed (dialog explanationDialogId); its OK asks the system. */
    public void request(String permission, String explanation) {
        // Returns without recording the permission when the host is gone, since its strings and
        // child fragment manager are needed.
        if (host == null || !host.isAdded()) {
            return;
        }
        // Kept because the system request happens later, when the host forwards the explanation's
        // OK to handlePositive.
        pendingPermission = permission;
        // Shown in the host's child fragment manager, so findListener reaches the host first; the
        // helper itself never receives the click.
        showConfirm(explanationDialogId, host.getString(com.acis.guides.R.string.OK),
                host.getString(com.acis.guides.R.string.Cancel), explanation, null, notCancelable,
                host.getChildFragmentManager());
    }

    /**
     * After release, handlePositive and handleNegative do nothing, because each checks the
     * launcher or callback that release clears; a null helper is ignored.
     */
    public static void release(DialogHelper helper) {
        if (helper == null) {
            return;
        }
        if (helper.permissionLauncher != null) {
            helper.permissionLauncher.unregister();
            helper.permissionLauncher = null;
        }
        helper.resultCallback = null;
        helper.host = null;
    }

    /** OK of the explanation dialog: the system request. */
    public static void handlePositive(int dialogId, Fragment fragment, DialogHelper helper) {
        // The id check lets the host pass every positive click here; only the explanation dialog
        // with a recorded permission launches the request, whose answer goes to resultCallback.
        if (helper != null && dialogId == helper.explanationDialogId && helper.permissionLauncher != null
                && helper.pendingPermission != null) {
            helper.permissionLauncher.launch(helper.pendingPermission);
        }
    }

    /** The explanation was refused: the permission stays denied. */
    public static void handleNegative(int dialogId, Fragment fragment, DialogHelper helper) {
        // A refusal clears the pending permission and reports false through the same callback as a
        // system answer, so callers handle a single path.
        if (helper != null && dialogId == helper.explanationDialogId && helper.resultCallback != null) {
            helper.pendingPermission = null;
            helper.resultCallback.onActivityResult(Boolean.FALSE);
        }
    }

    public static void handleNeutral(int dialogId, Fragment fragment, DialogHelper helper) {
        // A neutral click counts as a refusal.
        handleNegative(dialogId, fragment, helper);
    }

    /** Closes the dialogs shown on the fragment. */
    public static void dismiss(DialogHelper helper, Fragment fragment) {
        // Every DialogHelper child of the fragment is closed; dismissAllowingStateLoss allows this
        // even after state is saved.
        if (fragment == null || !fragment.isAdded()) {
            return;
        }
        for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
            if (child instanceof DialogHelper) {
                ((DialogHelper) child).dismissAllowingStateLoss();
            }
        }
    }

    /**
     * Shows the guide screen's dialog with this id (OK / Cancel) in the fragment's child fragment
     * manager: 4601 asks to list the places nearest first, else (4602) to open the camera. The
     * buttons come back to the fragment as a {@link ButtonListener}.
     */
    public static void showDialog(int dialogId, Fragment fragment) {
        if (fragment == null || !fragment.isAdded()) {
            return;
        }
        // Only 4601 selects the Nearby texts; every other id gets the AR title and the camera
        // message, e.g. 4602 or 4700.
        boolean nearby = dialogId == 4601;
        // OK and Cancel come from the platform's strings, and no data is passed, so clicks carry
        // null data.
        show(createArguments(dialogId, fragment.getString(nearby ? com.acis.guides.R.string.Nearby : com.acis.guides.R.string.AR),
                fragment.getString(android.R.string.ok), null, fragment.getString(android.R.string.cancel),
                fragment.getString(nearby ? com.acis.guides.R.string.List_the_places_nearest_to_you_first
                        : com.acis.guides.R.string.Open_the_camera_to_see_the_places_around_you), null, null, false, false, false),
                fragment.getChildFragmentManager());
    }
}
