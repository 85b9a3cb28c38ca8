/*
 * Serves as the base class of the app's dialogs and offers static helpers that keep at most one
 * fragment per tag; every helper ends in dismissByTag.
 */
package dialogs;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/** Fragment-manager helpers for dialogs, and the base class of the app's dialog fragments. */
public class FragmentHelper extends DialogFragment {

    public FragmentHelper() {
    }

    /** Dismisses (or removes) the fragment shown under the tag, if any. */
    public static void dismissByTag(FragmentManager fragmentManager, String tag) {
        // A null manager or a tag with no fragment makes this a no-op.
        if (fragmentManager == null) {
            return;
        }
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            return;
        }
        // Dialogs are dismissed allowing state loss, so this also works after the activity has
        // saved its state. Other fragments are removed only before that point, because commitNow
        // throws once state is saved; otherwise they stay in place.
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        } else if (!fragmentManager.isStateSaved()) {
            fragmentManager.beginTransaction().remove(fragment).commitNow();
        }
    }

    /** Shows the dialog full screen under its class name, replacing one already shown. */
    public static void showFullScreen(FragmentHelper dialog, FragmentManager fragmentManager) {
        String tag = dialog.getClass().toString();
        dismissByTag(fragmentManager, tag);
        // The tag is the runtime class, so each dialog class replaces only its own earlier
        // instance.
        dialog.setStyle(STYLE_NO_TITLE, com.acis.guides.R.style.Theme_Mtrip_Dialog_FullScreen);
        // Any arguments set on the dialog beforehand are replaced by an empty bundle, so this
        // suits dialogs that need none.
        dialog.setArguments(new android.os.Bundle());
        dialog.show(fragmentManager, tag);
    }

    /** Dismisses any dialog already shown under the tag, so a new one replaces it. */
    public static void dismissExisting(FragmentManager fragmentManager, String tag) {
        dismissByTag(fragmentManager, tag);
    }

    /** Removes the fragment shown under the tag, so a new one can be shown. */
    public static void removeExistingFragment(FragmentManager fragmentManager, String tag) {
        dismissByTag(fragmentManager, tag);
    }
}
