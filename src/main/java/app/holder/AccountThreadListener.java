/*
 * Handles a thread lookup. A failed query shows an error dialog, a match opens the first document
 * as a chat, and no match adds a new thread document, then opens it once that write succeeds. Each
 * callback checks the activity first because results can arrive after it is gone. openThread is
 * the one place that builds the chat dialog, so the found path and the created path show it the
 * same way.
 */
package app.holder;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.acis.guides.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.HashMap;
import java.util.Map;

import app.chat.ChatDialog;
import app.chat.ChatFragments;
import app.chat.FullScreenChatDialog;
import app.util4.AppHelper;
import dialogs.FragmentHelper;
import fragments.FragmentUtils;
import model.GroupInfo;

/**
 * Receives the user's message thread with the agency of a group (collection
 * apps/acis_guides/account_threads, one thread per group and user). The first thread found is
 * opened; when there is none, one is created and opened. Inside the trip screen the chat covers
 * the whole screen.
 */
public final class AccountThreadListener implements OnCompleteListener<QuerySnapshot> {

    /**
     * openThread also prefixes document ids with this path to give the chat the thread's full
     * document path.
     */
    public static final String THREADS = "apps/acis_guides/account_threads";

    private final FragmentActivity activity;
    private final GroupInfo groupInfo;
    private final boolean fullScreen;
    private final String groupName;
    private final int userId;

    public AccountThreadListener(FragmentActivity activity, GroupInfo groupInfo, boolean fullScreen, String groupName,
                                 int userId) {
        this.activity = activity;
        this.groupInfo = groupInfo;
        this.fullScreen = fullScreen;
        this.groupName = groupName;
        this.userId = userId;
    }

    @Override
    public void onComplete(@NonNull Task<QuerySnapshot> task) {
        // The query completes asynchronously, so the activity may already be closed; nothing is
        // shown then.
        if (FragmentUtils.isActivityInvalid(activity)) {
            return;
        }
        if (!task.isSuccessful() || task.getResult() == null) {
            Exception error = task.getException();
            // A failed task may carry no exception, so a placeholder keeps the dialog from
            // receiving null.
            AppHelper.showExceptionDialog(error != null ? error : new IllegalStateException("account threads"), activity);
            return;
        }
        QuerySnapshot threads = task.getResult();
        // When several threads match, only the first returned document is used.
        if (!threads.isEmpty()) {
            openThread(threads.getDocuments().get(0).getId());
            return;
        }
        Map<String, Object> thread = new HashMap<>();
        // groupId is stored as a number but userId as a string; Firestore equality queries compare
        // types, so lookups must use the same types.
        thread.put("groupId", Integer.valueOf(groupInfo.groupId));
        thread.put("userId", String.valueOf(userId));
        thread.put("groupName", groupName);
        thread.put("createdAt", System.currentTimeMillis());
        // add lets Firestore choose the document id, which is then used to open the thread.
        FirebaseFirestore.getInstance().collection(THREADS).add(thread).addOnCompleteListener(created -> {
            // Checked again because the write is a second asynchronous round trip.
            if (FragmentUtils.isActivityInvalid(activity)) {
                return;
            }
            if (created.isSuccessful() && created.getResult() != null) {
                openThread(created.getResult().getId());
            } else {
                Exception error = created.getException();
                AppHelper.showExceptionDialog(error != null ? error : new IllegalStateException("new thread"), activity);
            }
        });
    }

    private void openThread(String threadId) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // Showing a dialog after state is saved would throw, so the open is dropped instead.
        if (fragmentManager.isStateSaved()) {
            return;
        }
        ChatDialog dialog = fullScreen ? new FullScreenChatDialog() : new ChatDialog();
        // The tag depends on the dialog class, so full-screen and normal chat dialogs are tracked
        // apart; an existing dialog under the same tag is dismissed so only one stays open.
        String tag = dialog.getClass().toString() + "-thread";
        FragmentHelper.dismissByTag(fragmentManager, tag);
        if (fullScreen) {
            // setStyle must come before show so the full-screen theme applies when the dialog is
            // created.
            dialog.setStyle(0, R.style.Theme_Mtrip_Dialog_FullScreen);
        }
        // The full document path is passed, e.g. thread id abc gives
        // apps/acis_guides/account_threads/abc.
        dialog.setArguments(ChatFragments.createArgs(-1, "", true, null, groupName, false, -1,
                THREADS + "/" + threadId, true, groupInfo.groupId, false, true, groupName, fullScreen, true));
        dialog.show(fragmentManager, tag);
    }
}
