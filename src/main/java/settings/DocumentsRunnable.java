/*
 * Opens the guide documents dialog for one deep-link menu entry, as long as the hosting activity
 * can still be used. The entry's title labels the dialog, and the kind picks the one flag that
 * varies.
 */
package settings;

import androidx.fragment.app.FragmentActivity;

import documents.GuideDocumentsDialog;
import fragments.FragmentUtils;
import trips.DeepLinkMessage;

/** Shows the trip documents of a menu entry (kind 27: all the main trip's documents). */
public class DocumentsRunnable implements Runnable {

    private final FragmentActivity activity;
    private final DeepLinkMessage item;
    private final int kind;

    public DocumentsRunnable(FragmentActivity activity, DeepLinkMessage item, int kind) {
        this.activity = activity;
        this.item = item;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Nothing is shown when the activity is reported invalid, because the dialog needs its
        // fragment manager below.
        if (FragmentUtils.isActivityInvalid(activity)) {
            return;
        }
        // The third argument is false only for kind 27, and true for every other kind. The -1,
        // false and null arguments stay the same for every kind.
        GuideDocumentsDialog.show(-1, false, kind != 27, null, item.title, activity.getSupportFragmentManager());
    }
}
