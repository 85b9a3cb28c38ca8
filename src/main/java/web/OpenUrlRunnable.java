/*
 * A Runnable that opens url in a WebViewDialog on the activity's support fragment manager. It does
 * nothing when FragmentUtils.isActivityInvalid reports the activity as invalid.
 */
package web;

import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;

import fragments.FragmentUtils;
import webview.WebViewDialog;

/** Opens a web page in the app's web view (kind 5: a menu link, links to other sites leave the app). */
public class OpenUrlRunnable implements Runnable {

    private final FragmentActivity activity;
    private final String url;
    private final int kind;

    public OpenUrlRunnable(FragmentActivity activity, String url, int kind) {
        this.activity = activity;
        this.url = url;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (FragmentUtils.isActivityInvalid(activity)) {
            return;
        }
        // kind is passed as the dialog's mode. Only kind 5 turns on closeOnExternal. The title is
        // hidden and the header map is empty.
        WebViewDialog.show(-1, url, false, "", null, -1, true, kind, true, true, false, null,
                new HashMap<>(), kind == 5, activity.getSupportFragmentManager());
    }
}
