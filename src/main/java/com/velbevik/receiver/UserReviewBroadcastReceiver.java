/*
 * Builds the intent that identifies one voyage's review-request alarm; only static helpers are
 * provided.
 */
package com.velbevik.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** The review-request alarm of a voyage: its intent identifies the alarm to set or cancel. */
public final class UserReviewBroadcastReceiver {

    public static final String ACTION_USER_REVIEW = "com.velbevik.receiver.USER_REVIEW";

    private UserReviewBroadcastReceiver() {
    }

    /** The alarm intent for the voyage (one per voyage: the voyage id is the intent's data). */
    public static Intent createIntent(int voyageId, Context context) {
        // The per-voyage data URI, not the extra, makes each voyage's intent distinct under
        // Intent.filterEquals.
        return new Intent(context, UserReviewBroadcastReceiver.class)
                .setAction(ACTION_USER_REVIEW)
                .setData(Uri.parse("voyage://review/" + voyageId))
                .putExtra("VOYAGE_ID", voyageId);
    }
}
