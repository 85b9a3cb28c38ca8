/*
 * Opens a url in a full-screen ChatDialog under its own tag, replacing any dialog already open
 * under that tag.
 */
package app.chat;

import androidx.fragment.app.FragmentManager;

import dialogs.FragmentHelper;

/** Shows the page the server allows for the traveller overview / OBT sign-on in a dialog. */
public final class TravellerOverviewDialogs {

    public static final String TAG = "TravellerOverviewDialogs";

    private TravellerOverviewDialogs() {
    }

    public static void showDialog(FragmentManager fragmentManager, String url) {
        if (fragmentManager == null || fragmentManager.isStateSaved()) {
            return;
        }
        // Dismissing by TAG first keeps at most one dialog open; the header flag is false and no
        // title is passed, so ChatDialog hides the header, and the read-only flag is set.
        FragmentHelper.dismissByTag(fragmentManager, TAG);
        ChatDialog dialog = new ChatDialog();
        dialog.setStyle(0, com.acis.guides.R.style.Theme_Mtrip_Dialog_FullScreen);
        dialog.setArguments(ChatFragments.createArgs(-1, url, false, null, null, false, -1, null, true, -1,
                true, false, null, false, false));
        dialog.show(fragmentManager, TAG);
    }
}
