/*
 * Defines the argument keys that ChatDialog reads, packs all fifteen values into a Bundle in
 * createArgs, and shows a single full-screen chat page through showChat. ChatDialog reads only the
 * url, group url, title, group name, show-header and thread keys; the other keys are stored in the
 * bundle but not read by it.
 */
package app.chat;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import dialogs.FragmentHelper;

/** Builds the arguments of the chat dialogs and shows a chat page. */
public final class ChatFragments {

    public static final String ARG_REQUEST_ID = "request_id";
    public static final String ARG_URL = "url";
    public static final String ARG_SHOW_HEADER = "show_header";
    public static final String ARG_GROUP_URL = "group_url";
    public static final String ARG_TITLE = "title";
    public static final String ARG_ALLOW_UPLOAD = "allow_upload";
    public static final String ARG_SOURCE = "source";
    public static final String ARG_THREAD_ID = "thread_id";
    public static final String ARG_CLOSE_ON_BACK = "close_on_back";
    public static final String ARG_GROUP_ID = "group_id";
    public static final String ARG_READ_ONLY = "read_only";
    public static final String ARG_GROUP_CHAT = "group_chat";
    public static final String ARG_GROUP_NAME = "group_name";
    public static final String ARG_FROM_TRIP = "from_trip";
    public static final String ARG_KEEP_SESSION = "keep_session";

    private ChatFragments() {
    }

    /** Arguments of a ChatDialog / FullScreenChatDialog, one key per parameter. */
    public static Bundle createArgs(int requestId, String url, boolean showHeader, String groupUrl, String title,
                                    boolean allowUpload, int source, String threadId, boolean closeOnBack,
                                    int groupId, boolean readOnly, boolean groupChat, String groupName,
                                    boolean fromTrip, boolean keepSession) {
        // Every key is written, so a null string is stored as null, and a reader's isEmpty check,
        // not a missing key, tells that a value is absent.
        Bundle args = new Bundle();
        args.putInt(ARG_REQUEST_ID, requestId);
        args.putString(ARG_URL, url);
        args.putBoolean(ARG_SHOW_HEADER, showHeader);
        args.putString(ARG_GROUP_URL, groupUrl);
        args.putString(ARG_TITLE, title);
        args.putBoolean(ARG_ALLOW_UPLOAD, allowUpload);
        args.putInt(ARG_SOURCE, source);
        args.putString(ARG_THREAD_ID, threadId);
        args.putBoolean(ARG_CLOSE_ON_BACK, closeOnBack);
        args.putInt(ARG_GROUP_ID, groupId);
        args.putBoolean(ARG_READ_ONLY, readOnly);
        args.putBoolean(ARG_GROUP_CHAT, groupChat);
        args.putString(ARG_GROUP_NAME, groupName);
        args.putBoolean(ARG_FROM_TRIP, fromTrip);
        args.putBoolean(ARG_KEEP_SESSION, keepSession);
        return args;
    }

    /** Shows the chat page at url full screen; an older chat dialog is removed first. */
    public static void showChat(FragmentManager fragmentManager, String url) {
        // Nothing is shown while there is no manager or its state is already saved, since showing
        // after that point makes the fragment manager throw.
        if (fragmentManager == null || fragmentManager.isStateSaved()) {
            return;
        }
        // The tag is the class's toString, "class app.chat.FullScreenChatDialog"; the dismiss call
        // uses the same tag, so at most one such dialog is open at a time.
        String tag = FullScreenChatDialog.class.toString();
        FragmentHelper.dismissByTag(fragmentManager, tag);
        FullScreenChatDialog dialog = new FullScreenChatDialog();
        dialog.setStyle(0, com.acis.guides.R.style.Theme_Mtrip_Dialog_FullScreen);
        // Of these fixed arguments, only the url and the visible header matter to ChatDialog; the
        // ids and source are -1, and close-on-back is true.
        dialog.setArguments(createArgs(-1, url, true, null, null, false, -1, null, true, -1, false, false,
                null, false, false));
        dialog.show(fragmentManager, tag);
    }
}
