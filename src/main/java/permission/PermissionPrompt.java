/*
 * Shows a one-button message telling the user a permission was refused and should be allowed in
 * the app settings. It uses the context and fragment manager that FragmentUtils finds for the
 * screen.
 */
package permission;

import android.content.Context;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleOwner;

import com.acis.guides.R;

import dialogs.DialogHelper;
import fragments.FragmentUtils;

/** Tells the user that a permission the action needs was refused. */
public final class PermissionPrompt {

    /** Dialog id of the refused-permission message. */
    public static final int DIALOG_PERMISSION_DENIED = 4530000;

    private PermissionPrompt() {
    }

    /** Shows the refused-permission message on the screen, pointing to the app's settings. */
    public static void showDenied(LifecycleOwner screen) {
        Context context = FragmentUtils.getContext(screen);
        FragmentManager fragmentManager = FragmentUtils.getFragmentManager(screen);
        // Without a context or fragment manager, the message is skipped silently and nothing
        // reports it.
        if (context == null || fragmentManager == null) {
            return;
        }
        DialogHelper.showMessage(DIALOG_PERMISSION_DENIED, context.getString(R.string.OK),
                context.getString(R.string.Permission_denied__allow_it_in_the_app_settings), fragmentManager);
    }
}
