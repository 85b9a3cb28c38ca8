/*
 * Builds the intent that identifies one voyage's visit alarm and cancels that alarm through
 * StringUtils.cancelAlarm, with the voyage id as the request code. Only static helpers are
 * provided; the class is never instantiated.
 */
package com.velbevik.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import common.StringUtils;

/** The visit alarm of a voyage: its intent identifies the alarm to set or cancel. */
public final class EventVisitBroadcastReceiver {

    public static final String ACTION_EVENT_VISIT = "com.velbevik.receiver.EVENT_VISIT";

    private EventVisitBroadcastReceiver() {
    }

    /** The alarm intent for the voyage (one per voyage: the voyage id is the intent's data). */
    public static Intent createIntent(int voyageId, Context context) {
        // Intent.filterEquals ignores extras, so the per-voyage data URI is what keeps one
        // voyage's alarm apart from another's. The extra carries the same id for the receiver.
        return new Intent(context, EventVisitBroadcastReceiver.class)
                .setAction(ACTION_EVENT_VISIT)
                .setData(Uri.parse("voyage://visit/" + voyageId))
                .putExtra("VOYAGE_ID", voyageId);
    }

    /** Cancels the voyage's visit alarm (request code = voyage id). */
    public static void cancel(int voyageId, Context context) {
        // Rebuilds the same intent so it matches the one the alarm was set with.
        StringUtils.cancelAlarm(voyageId, context, createIntent(voyageId, context));
    }

    /** Cancels this voyage's pending alarm (used before its rows are rewritten). */
    public static void clearForVoyage(int voyageId, Context context) {
        // Same effect as cancel; it is kept as a separate name for the voyage-rewrite path.
        cancel(voyageId, context);
    }
}
