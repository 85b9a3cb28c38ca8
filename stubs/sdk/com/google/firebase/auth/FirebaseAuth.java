// Stand-in for the Firebase Authentication SDK (com.google.firebase:firebase-auth), not the real library.
// It signs in with what it is given: a custom token becomes the current user (its "uid" claim when
// the token is a JWT, the token itself otherwise). Nothing is sent anywhere.
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

public final class FirebaseAuth {

    private static FirebaseAuth instance;

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        if (token == null || token.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("Given String is empty or null"));
        }
        final FirebaseUser user = new FirebaseUser(uidOf(token));
        synchronized (this) {
            currentUser = user;
        }
        AuthResult result = () -> user;
        return Tasks.forResult(result);
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    private static String uidOf(String token) {
        // The JWT signature is not checked and the result is ready at once; the real SDK has the
        // server verify the token.
        String[] parts = token.split("\\.");
        if (parts.length == 3) {
            try {
                String payload = new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), "UTF-8");
                String uid = new JSONObject(payload).optString("uid", "");
                if (!uid.isEmpty()) {
                    return uid;
                }
            } catch (Exception ignored) {
                // not a JWT: the token itself names the user
            }
        }
        return token;
    }
}
