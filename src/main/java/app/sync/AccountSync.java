/*
 * Schedules a trip sync that also downloads the trip list again whenever a signed-in session
 * exists.
 */
package app.sync;

import android.content.Context;

import app.common.AuthHelper;
import app.util2.GuideUtils;

/** Brings the local data in line with the signed-in account. */
public final class AccountSync {

    private AccountSync() {
    }

    /**
     * When a user is signed in with a session (AuthHelper.hasSession, as the start asks), schedules the
     * trip sync (replacing a pending one) with the trip list downloaded again, so the account's trips
     * appear; nothing when nobody is signed in.
     */
    public static void update(AuthHelper helper, Context context) {
        // A null context, or no session, ends the call without scheduling anything.
        if (context == null || !AuthHelper.hasSession(context)) {
            return;
        }
        // Passing true requests the trip list download along with the sync.
        GuideUtils.scheduleTripSync(context.getApplicationContext(), true);
    }
}
