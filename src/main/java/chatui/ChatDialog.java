/*
 * Builds its view in code: a title, a close button, and then either a web view with the chat page
 * or a line saying the chat cannot connect. The page address comes from ChatSdk for the channel
 * named in the arguments, so the page only loads once a chat user is signed in.
 */
package chatui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.acis.guides.R;

import java.util.HashMap;

import chatsdk.ChatSdk;
import screens.SimpleViews;
import androidx.fragment.app.DialogFragment;

/** The in-app chat of the signed-in chat user with the agency. */
public class ChatDialog extends DialogFragment {

    /** Chat channel: "agency" (default), "zendesk" or "zendesk_account". */
    public static final String KEY_CHANNEL = "channel";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout column = SimpleViews.column(requireContext());
        SimpleViews.title(column, getString(R.string.Chat));
        SimpleViews.button(column, getString(R.string.Close), v -> dismiss());
        Bundle args = getArguments();
        // Missing arguments and a missing key both fall back to the agency channel.
        String channel = args == null ? "agency" : args.getString(KEY_CHANNEL, "agency");
        String chatUrl = ChatSdk.chatUrl(channel);
        // A null address means no chat user is signed in; the dialog then shows only the message
        // and no web view.
        if (chatUrl == null) {
            SimpleViews.text(column, getString(R.string.Cannot_connect_to_chat));
            return column;
        }
        WebView webView = new WebView(requireContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        column.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        HashMap<String, String> headers = new HashMap<>();
        // The user id is sent in this header as well as in the query of the address.
        headers.put("X-Chat-User", ChatSdk.currentUserId());
        webView.loadUrl(chatUrl, headers);
        return column;
    }
}
