/*
 * Clears a voyage's scheduled trip notifications in two places: the pending alarm, matched by
 * rebuilding its per-voyage intent, and the notifications already posted, matched by their tag.
 * cancelAll reads every voyage id from ZSCHEDULENOTIFICATIONRELATION and clears each one. It then
 * sweeps any remaining posted notification whose tag starts with the prefix. Only static helpers
 * are provided.
 */
package com.velbevik.receiver;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.service.notification.StatusBarNotification;

import app.util5.SqlDatabase;
import common.StringUtils;

/**
 * The scheduled trip notifications of a voyage: one alarm per voyage (its intent carries the voyage
 * id as data) and the notifications it posted, tagged {@link #TAG_PREFIX} + voyage id.
 */
public final class ScheduleNotificationBroadcastReceiver {

    public static final String ACTION_SCHEDULE_NOTIFICATION = "com.velbevik.receiver.SCHEDULE_NOTIFICATION";
    public static final String TAG_PREFIX = "schedule_notification_";

    private ScheduleNotificationBroadcastReceiver() {
    }

    /** The alarm intent of the voyage's scheduled notifications. */
    public static Intent createIntent(int voyageId, Context context) {
        // The voyage id in the data URI separates one voyage's alarm from another's under
        // filterEquals; the extra carries the same id for the receiver.
        return new Intent(context, ScheduleNotificationBroadcastReceiver.class)
                .setAction(ACTION_SCHEDULE_NOTIFICATION)
                .setData(Uri.parse("voyage://schedule/" + voyageId))
                .putExtra("VOYAGE_ID", voyageId);
    }

    /** Cancels the voyage's scheduled-notification alarm (request code = voyage id). */
    public static void cancelScheduled(int voyageId, Context context) {
        // Rebuilds the same intent so it matches the one the alarm was set with; the voyage id is
        // also the request code.
        StringUtils.cancelAlarm(voyageId, context, createIntent(voyageId, context));
    }

    /** Removes the notifications already posted for the voyage. */
    public static void cancelPending(int voyageId, Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a notification manager, there is nothing to remove.
        if (manager == null) {
            return;
        }
        // The tag must match exactly, so voyage 1's tag does not also catch voyage 12's
        // notifications, as a prefix test would.
        String tag = TAG_PREFIX + voyageId;
        for (StatusBarNotification notification : manager.getActiveNotifications()) {
            if (tag.equals(notification.getTag())) {
                // A posted notification is identified by both tag and id, so both are passed.
                manager.cancel(notification.getTag(), notification.getId());
            }
        }
    }

    /** Cancels the alarms and posted notifications of every voyage that has scheduled notifications. */
    public static void cancelAll(Context context) {
        // try-with-resources closes the cursor even if a cancel throws. Only voyages that still
        // have rows in the relation table get their alarms cancelled.
        try (Cursor cursor = SqlDatabase.getInstance(context).rawQuery(
                "SELECT DISTINCT zvoyageid FROM ZSCHEDULENOTIFICATIONRELATION", (String[]) null)) {
            while (cursor != null && cursor.moveToNext()) {
                int voyageId = cursor.getInt(0);
                cancelScheduled(voyageId, context);
                cancelPending(voyageId, context);
            }
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        // This second sweep also removes posted notifications of voyages that no longer have
        // relation rows, since it matches any tag with the prefix.
        for (StatusBarNotification notification : manager.getActiveNotifications()) {
            String tag = notification.getTag();
            if (tag != null && tag.startsWith(TAG_PREFIX)) {
                manager.cancel(tag, notification.getId());
            }
        }
    }
}
