/*
 * Signs the chat user in and builds chat page addresses from that user's id. initialize asks the
 * backend for a custom token through a lazily created OkHttp client. signInCallback reads the
 * answer, signs in with Firebase auth and, on success, hands a chat deep link to the menu handler
 * on the main thread. isReady, currentUserId and chatUrl all read the current Firebase user, so
 * their results change as soon as sign-in completes.
 */
package chatsdk;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.acis.guides.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.IOException;

import app.common.AuthHelper;
import app.trip.data.TripQueries;
import config.ApiConfig;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import tasks.EventBus;
import trips.DeepLinkMessage;

/**
 * The in-app chat: ready once the chat user is signed in (Firebase auth). Signing in starts with a
 * custom token that the backend gives the signed-in traveller.
 */
public final class ChatSdk {

    /**
     * Created on first use and shared by every token request.
     */
    private static OkHttpClient client;

    private ChatSdk() {
    }

    /**
     * Synchronized so that two threads calling at the same time still share one client.
     */
    private static synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    public static boolean isReady() {
        return FirebaseAuth.getInstance().getCurrentUser() != null;
    }

    /** Id of the signed-in chat user, or null. */
    public static String currentUserId() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        return user == null ? null : user.getUid();
    }

    /** Address of the chat page of the signed-in chat user on the channel, or null when not signed in. */
    public static String chatUrl(String channel) {
        String userId = currentUserId();
        if (userId == null) {
            return null;
        }
        // Both the channel and the user id are percent-encoded; for example, channel "a b" and
        // user u1 give BASE_URL/chat/a%20b?user=u1.
        return ApiConfig.BASE_URL + "/chat/" + Uri.encode(channel) + "?user=" + Uri.encode(userId);
    }

    /**
     * Asks the backend for the chat user's custom token (GET /v1/travelers/&lt;user&gt;/chat_token); the
     * callback receives the answer, whose body is the token, and signs in with it.
     */
    public static void initialize(Callback callback, Context context) {
        Request.Builder request = new Request.Builder()
                .url(ApiConfig.BASE_URL + "/travelers/" + AuthHelper.getUserId(context) + "/chat_token")
                .get();
        try {
            // If building the header fails, the error is logged and the request is sent without
            // it.
            request.header("Authorization", network.RequestHeaders.authorization(context));
        } catch (Exception e) {
            common.Utilities.logException(e, false);
        }
        // enqueue calls the callback on an OkHttp worker thread, not on the main thread.
        client().newCall(request.build()).enqueue(callback);
    }

    /** A token callback that signs the chat user in, then opens the chat link (the account chat's with accountChat) again. */
    public static Callback signInCallback(FragmentActivity activity, boolean accountChat) {
        Context context = activity.getApplicationContext();
        return new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // A toast must be shown on the main thread, so the call is posted there.
                EventBus.runOnMain(() -> Toast.makeText(context, R.string.Cannot_connect_to_chat, Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String token;
                // try-with-resources closes the body in every case. A failed status or a missing
                // body leaves the token empty.
                try (ResponseBody body = response.body()) {
                    token = response.isSuccessful() && body != null ? body.string().trim() : "";
                }
                // An empty token, from either case, goes through onFailure, so the user sees the
                // same toast as for a network error.
                if (token.isEmpty()) {
                    onFailure(call, new IOException("no chat token (" + response.code() + ")"));
                    return;
                }
                // The completion listener moves to the main thread before it touches the activity
                // or shows a toast.
                FirebaseAuth.getInstance().signInWithCustomToken(token).addOnCompleteListener(task ->
                        EventBus.runOnMain(() -> {
                            if (task.isSuccessful()) {
                                // The deep link depends on accountChat; the -1 and null arguments
                                // are passed as they stand.
                                TripQueries.handleMenuItem(false,
                                        new DeepLinkMessage(-1, null, accountChat ? "mtrip://zendesk_chat_account" : "mtrip://zendesk_chat"), activity);
                            } else {
                                Toast.makeText(context, R.string.Cannot_connect_to_chat, Toast.LENGTH_SHORT).show();
                            }
                        }));
            }
        };
    }
}
