/*
 * Asks for a chat custom token by initializing ChatSdk with a TaggedHandler that holds this
 * request; that handler later signs in and syncs.
 */
package app.dialogs;

import android.content.Context;

import app.util5.TaggedHandler;
import chatsdk.ChatSdk;

/**
 * Asks the backend for the chat custom token of the signed-in user; the answer goes to a
 * TaggedHandler, which signs in with it and then syncs the account.
 */
public class TokenRequest {

    public final Context context;

    public TokenRequest(Context context) {
        // Only the application context is kept, so a request still in flight does not hold on to
        // an activity.
        this.context = context.getApplicationContext();
    }

    /** Sends the request; the response is handled on okhttp's thread. */
    public void send() {
        ChatSdk.initialize(new TaggedHandler(this, 0), context);
    }
}
