/*
 * Builds the two intents of a voyage's cruise alarms, the alarm and its reminder. Both are aimed
 * at this class and share one data URI per voyage; only static helpers are provided.
 */
package com.velbevik.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** The cruise alarms of a voyage (the port alarm and its reminder): their intents identify them to set or cancel. */
public final class CruiseBroadcastReceiver {

    public static final String ACTION_CRUISE_ALARM = "com.velbevik.receiver.CRUISE_ALARM";
    public static final String ACTION_CRUISE_REMINDER = "com.velbevik.receiver.CRUISE_REMINDER";

    private CruiseBroadcastReceiver() {
    }

    public static Intent createAlarmIntent(int voyageId, Context context) {
        return create(ACTION_CRUISE_ALARM, voyageId, context);
    }

    public static Intent createReminderIntent(int voyageId, Context context) {
        return create(ACTION_CRUISE_REMINDER, voyageId, context);
    }

    private static Intent create(String action, int voyageId, Context context) {
        // The two intents differ only in action, which keeps the alarm and the reminder of one
        // voyage distinct. The voyage id in the URI keeps voyages apart, since filterEquals
        // ignores the extra.
        return new Intent(context, CruiseBroadcastReceiver.class)
                .setAction(action)
                .setData(Uri.parse("voyage://cruise/" + voyageId))
                .putExtra("VOYAGE_ID", voyageId);
    }
}
