/*
 * Shows a chat in a dialog in one of three ways, chosen in onCreateView from the arguments that
 * ChatFragments.createArgs builds. With a url, or the group url as a fallback, it loads the page
 * in a WebView. With no url but a thread path, bindThread lists that thread's Firestore messages
 * and sends new ones. With neither, it shows a cannot-connect text. getChatUrl gives other code
 * the same url choice, and the arguments must be set before the view is made.
 */
package app.chat;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.acis.guides.R;

/**
 * A chat shown as a web page: the url argument, or else the group chat url. The header shows
 * the title (or group name) when asked for.
 */
public class ChatDialog extends DialogFragment {

    public ChatDialog() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_chat, container, false);
        // A dialog made without arguments reads from an empty bundle, so every lookup below falls
        // to its default and the dialog shows the cannot-connect text.
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        TextView titleView = root.findViewById(R.id.chat_title);
        TextView emptyView = root.findViewById(R.id.chat_empty_text);
        WebView webView = root.findViewById(R.id.chat_web_view);
        View closeButton = root.findViewById(R.id.chat_close_button);
        closeButton.setOnClickListener(v -> dismissAllowingStateLoss());

        String title = args.getString(ChatFragments.ARG_TITLE);
        if (TextUtils.isEmpty(title)) {
            title = args.getString(ChatFragments.ARG_GROUP_NAME);
        }
        // The header shows when the flag is unset or true, and also whenever a title or group name
        // exists; it hides only for a false flag with no title, as in the traveller overview
        // dialog.
        boolean showHeader = args.getBoolean(ChatFragments.ARG_SHOW_HEADER, true) || !TextUtils.isEmpty(title);
        titleView.setText(title == null ? "" : title);
        titleView.setVisibility(showHeader ? View.VISIBLE : View.GONE);

        String url = args.getString(ChatFragments.ARG_URL);
        if (TextUtils.isEmpty(url)) {
            url = args.getString(ChatFragments.ARG_GROUP_URL);
        }
        String threadPath = args.getString(ChatFragments.ARG_THREAD_ID);
        View threadPanel = root.findViewById(R.id.chat_thread_panel);
        threadPanel.setVisibility(View.GONE);
        // A url wins over a thread: the thread panel appears only when both the url and the group
        // url are empty.
        if (TextUtils.isEmpty(url) && !TextUtils.isEmpty(threadPath)) {
            webView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            threadPanel.setVisibility(View.VISIBLE);
            bindThread(root, threadPath);
        } else if (TextUtils.isEmpty(url)) {
            webView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(R.string.Cannot_connect_to_chat);
        } else {
            emptyView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            // JavaScript and DOM storage are turned on for the page, and a plain WebViewClient
            // keeps link navigation inside this WebView instead of handing it to another app.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(url);
        }
        return root;
    }

    /** Shows the messages of a thread (path of its document) and sends the typed ones to it. */
    private void bindThread(View root, String threadPath) {
        TextView messagesView = root.findViewById(R.id.chat_messages);
        android.widget.EditText input = root.findViewById(R.id.chat_input);
        View sendButton = root.findViewById(R.id.chat_send_button);
        // With nobody signed in this is "-1", so messages are sent and matched under that id.
        String userId = String.valueOf(app.common.AuthHelper.getUserId(requireContext()));
        com.google.firebase.firestore.CollectionReference messages =
                com.google.firebase.firestore.FirebaseFirestore.getInstance().collection(threadPath + "/messages");
        // Each run reads the whole message collection once and rewrites the text; it runs when the
        // dialog opens and after each send, and does not follow live changes.
        Runnable reload = () -> messages.get().addOnCompleteListener(task -> {
            // The result can arrive after the dialog is gone, and isAdded stops writes to detached
            // views; a failed read leaves the old text in place.
            if (!isAdded() || !task.isSuccessful() || task.getResult() == null) {
                return;
            }
            StringBuilder text = new StringBuilder();
            for (com.google.firebase.firestore.DocumentSnapshot message : task.getResult().getDocuments()) {
                // The user's own messages start with "> " and others' with "< ", one per line, in
                // the order the query returns them.
                text.append(userId.equals(message.getString("userId")) ? "> " : "< ")
                        .append(message.getString("text")).append('\n');
            }
            messagesView.setText(text);
        });
        reload.run();
        sendButton.setOnClickListener(v -> {
            String text = input.getText().toString().trim();
            if (text.isEmpty()) {
                return;
            }
            java.util.Map<String, Object> message = new java.util.HashMap<>();
            message.put("text", text);
            message.put("userId", userId);
            message.put("createdAt", System.currentTimeMillis());
            // The input is cleared and the list reloaded once the write completes, whether or not
            // it succeeded.
            messages.add(message).addOnCompleteListener(task -> {
                input.setText("");
                reload.run();
            });
        });
    }

    /** The url this dialog shows, "" when none. */
    public String getChatUrl() {
        Bundle args = getArguments();
        if (args == null) {
            return "";
        }
        String url = args.getString(ChatFragments.ARG_URL);
        // Uses the same fallback as onCreateView: the url, else the group url, else "" rather than
        // null.
        return TextUtils.isEmpty(url) ? TextUtils.isEmpty(args.getString(ChatFragments.ARG_GROUP_URL)) ? ""
                : args.getString(ChatFragments.ARG_GROUP_URL) : url;
    }
}
