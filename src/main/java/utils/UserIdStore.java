/*
 * Parses a user id text and stores it through AuthHelper.
 */
package utils;

import android.content.Context;

import app.common.AuthHelper;

/** Keeps the signed-in user's id (the account id the backend gave). */
public final class UserIdStore {

    private UserIdStore() {
    }

    /** Stores the id; a text that is not a number is ignored. */
    public static void save(Context context, String userId) {
        try {
            // " 42 " stores 42, while a null or non-numeric text is ignored and nothing is
            // written.
            AuthHelper.setUserId(context, Integer.parseInt(userId.trim()));
        } catch (NumberFormatException | NullPointerException ignored) {
            // not an account id
        }
    }
}
