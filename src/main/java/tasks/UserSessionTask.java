/*
 * Runs one step for the signed-in user's session, chosen by kind.
 */
package tasks;

import android.content.Context;

import app.common.UserProfile;
import push.PushNotifications;
import settings.AppSettings;

/**
 * Work on the session of the user just signed in. Kind 3: when the login sent the push
 * registration (push info pending), the registration is bound to this user and the flag cleared.
 */
public class UserSessionTask {

    public final UserProfile session;
    public final int kind;

    public UserSessionTask(UserProfile session, int kind) {
        this.session = session;
        this.kind = kind;
    }

    public void run(Context context) {
        switch (kind) {
            case 3:
            // Kind 3 shares its branch with default, so every kind takes this path.
            default:
                if (AppSettings.isPushInfoPending(context)) {
                    PushNotifications.bindUser(context, session.id);
                    // The flag is cleared only after bindUser returns, so if bindUser throws, the
                    // flag stays set.
                    AppSettings.setPushInfoPending(context, false);
                }
                break;
        }
    }
}
