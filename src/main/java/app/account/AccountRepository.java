/*
 * Reads the stored profile through AuthHelper and publishes it as LiveData. reload may run on any
 * thread because it posts the value, and it can save a new username before publishing.
 */
package app.account;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.common.AuthHelper;
import app.common.UserProfile;

/** The signed-in user's account, read from the stored session and published to observers. */
public class AccountRepository {

    private final Context context;
    private final MutableLiveData<UserProfile> account = new MutableLiveData<>();

    public AccountRepository(Context context) {
        // The application context is kept, so the repository does not hold an activity alive.
        this.context = context.getApplicationContext();
    }

    public LiveData<UserProfile> getAccount() {
        return account;
    }

    /**
     * Reads the stored account again and publishes it (any thread). A non-empty username replaces
     * the stored one first.
     */
    public void reload(String username) {
        AuthHelper helper = AuthHelper.getInstance(context);
        UserProfile profile = helper.loadProfile(context);
        // A null or empty username leaves the stored one untouched.
        if (username != null && !username.isEmpty()) {
            profile.setUsername(context, username);
            helper.saveProfile(profile, context);
        }
        account.postValue(profile);
    }
}
