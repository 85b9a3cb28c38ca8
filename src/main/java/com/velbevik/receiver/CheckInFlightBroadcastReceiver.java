/*
 * Builds the intent that identifies one voyage's check-in alarm and cancels that alarm through
 * StringUtils.cancelAlarm, with the voyage id as the request code. Only static helpers are
 * provided; the class is never instantiated.
 */
package com.velbevik.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import common.StringUtils;

/** The check-in alarm of a voyage: its intent identifies the alarm to set or cancel. */
public final class CheckInFlightBroadcastReceiver {

    public static final String ACTION_CHECK_IN_FLIGHT = "com.velbevik.receiver.CHECK_IN_FLIGHT";

    private CheckInFlightBroadcastReceiver() {
    }

    /** The alarm intent for the voyage (one per voyage: the voyage id is the intent's data). */
    public static Intent createIntent(int voyageId, Context context) {
        // Intent.filterEquals ignores extras, so the per-voyage data URI is what keeps one
        // voyage's alarm apart from another's. The extra carries the same id for the receiver.
        return new Intent(context, CheckInFlightBroadcastReceiver.class)
                .setAction(ACTION_CHECK_IN_FLIGHT)
                .setData(Uri.parse("voyage://check-in/" + voyageId))
                .putExtra("VOYAGE_ID", voyageId);
    }

    /** Cancels the voyage's check-in alarm (request code = voyage id). */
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
