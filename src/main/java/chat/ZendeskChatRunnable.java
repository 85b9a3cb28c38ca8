/*
 * Shows the chat dialog, or first starts signing in the chat user. A run that starts the sign-in
 * shows no dialog; ChatSdk's sign-in callback takes over once the sign-in completes.
 */
package chat;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.acis.guides.R;

import chatsdk.ChatSdk;
import chatui.ChatDialog;
import dialogs.FragmentHelper;
import fragments.FragmentUtils;

/**
 * Opens the support chat: the chat dialog when the chat user is signed in, else starts the chat
 * sign-in first (kind 0: the visitor chat).
 */
public class ZendeskChatRunnable implements Runnable {

    private final int kind;
    private final FragmentActivity activity;
    private final boolean accountChat;

    public ZendeskChatRunnable(int kind, FragmentActivity activity, boolean accountChat) {
        this.kind = kind;
        this.activity = activity;
        this.accountChat = accountChat;
    }

    @Override
    public void run() {
        if (FragmentUtils.isActivityInvalid(activity)) {
            return;
        }
        // The token request is asynchronous, so this run ends as soon as it starts.
        if (!ChatSdk.isReady()) {
            ChatSdk.initialize(ChatSdk.signInCallback(activity, accountChat), activity.getApplicationContext());
            return;
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // The tag is fixed per dialog class. Any dialog already under it is dismissed first, so
        // repeated runs never stack two chat dialogs.
        String tag = ChatDialog.class.toString() + "-zendesk";
        FragmentHelper.dismissByTag(fragmentManager, tag);
        ChatDialog dialog = new ChatDialog();
        dialog.setStyle(0, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        // accountChat picks which channel the dialog loads; kind is passed on under the key
        // "kind".
        args.putString(ChatDialog.KEY_CHANNEL, accountChat ? "zendesk_account" : "zendesk");
        args.putInt("kind", kind);
        dialog.setArguments(args);
        dialog.show(fragmentManager, tag);
    }
}
