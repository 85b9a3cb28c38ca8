/*
 * A plain holder for the signed-in user's account data, whose public fields AuthHelper stores
 * under one key each. The defaults stand for a signed-out user: id -1, a null token and empty
 * strings.
 */
package app.common;

import android.content.Context;

/** The signed-in user's account data, read and written by {@link AuthHelper}. */
public class UserProfile {

    public int id = -1;
    public String authToken;
    public String username = "";
    public String email = "";
    public String firstName = "";
    public String lastName = "";
    public String phone = "";
    public String urlName = "";
    public String avatarUrl = "";

    /** Sets the user name; the name is stored with the profile by AuthHelper.saveProfile. */
    public void setUsername(Context context, String username) {
        // null becomes "", so this setter never leaves the field null; the context is unused, and
        // nothing is saved until saveProfile runs.
        this.username = username == null ? "" : username;
    }

    public String getUsername() {
        return username;
    }

    /** Traveler id of the user on the backend (the account id). */
    public int getTravelerId() {
        // Returns the account id as it stands, so -1 when signed out.
        return id;
    }

    public String getPrimaryName() {
        return firstName;
    }

    public String getSecondaryName() {
        return lastName;
    }

    // ----- session fields set at login (app.util2.GuideUtils.saveUserSession) -----

    public String metadata = "";
    public String identifier = "";
    /** The account must choose a new password before going on. */
    public boolean needResetPassword;
    /** 2 once signed in through the account API. */
    public int status;
}
