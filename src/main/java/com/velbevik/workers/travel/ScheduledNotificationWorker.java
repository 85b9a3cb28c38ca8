/*
 * schedule packs an id, a voyage id, a title and a text into input data and queues a one-time run
 * delayed until the given time, as unique work named after the id. When the run comes, doWork
 * passes the data to show, which posts the notification on the "trips" channel with a tap that
 * opens the app's launch activity. A ZNOTIFICATION row with the current user id and the voyage id
 * is written only when show returns true. UserReviewWorker calls show directly, so its
 * notifications write no row.
 */
package com.velbevik.workers.travel;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.velbevik.workers.BaseWorker;

import android.content.ContentValues;
import android.content.Intent;
import android.app.PendingIntent;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.acis.guides.R;

import java.util.concurrent.TimeUnit;

import app.common.AuthHelper;
import app.util5.SqlDatabase;

/**
 * Shows a trip notification at its time (input "title", "text", "notification_id", "voyage_id"); a shown notification is recorded in ZNOTIFICATION for the user and voyage.
 */
public class ScheduledNotificationWorker extends BaseWorker {

    public static final int WORKER_ID = 2002;

    public ScheduledNotificationWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public int getWorkerId() {
        return WORKER_ID;
    }

    @Override
    public Result doWork() {
        Data input = getInputData();
        // A run queued without "notification_id" uses WORKER_ID as the notification id, and a
        // missing "voyage_id" is stored as -1.
        boolean shown = show(getApplicationContext(), input.getInt("notification_id", WORKER_ID),
                input.getString("title"), input.getString("text"));
        if (shown) {
            ContentValues values = new ContentValues();
            values.put("ZUSERID", AuthHelper.getUserId(getApplicationContext()));
            values.put("ZVOYAGEID", input.getInt("voyage_id", -1));
            SqlDatabase.getInstance(getApplicationContext()).insert("ZNOTIFICATION", values);
        }
        return Result.success();
    }

    public static final String CHANNEL_ID = "trips";

    /** Shows the notification on the trips channel; false when notifications are off. */
    public static boolean show(Context context, int id, String title, String text) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // With notifications off for the app nothing is posted and false is returned, so doWork
        // writes no row.
        if (!manager.areNotificationsEnabled()) {
            return false;
        }
        // The channel is built on every call, so show needs no earlier setup; below API 26 the
        // compat call does nothing.
        manager.createNotificationChannel(new NotificationChannelCompat.Builder(CHANNEL_ID,
                NotificationManagerCompat.IMPORTANCE_DEFAULT).setName(context.getString(R.string.notification_channel_trips)).build());
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true);
        if (launch != null) {
            // The id also serves as the PendingIntent request code, so notifications with
            // different ids keep separate tap intents instead of sharing one; FLAG_IMMUTABLE is
            // required from API 31.
            builder.setContentIntent(PendingIntent.getActivity(context, id, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        try {
            // A SecurityException from posting is turned into false, the same result as
            // notifications being off.
            manager.notify(id, builder.build());
        } catch (SecurityException e) {
            return false;
        }
        return true;
    }

    /** Queues the notification for the time (epoch ms), replacing one queued under the same id. */
    public static void schedule(Context context, int id, int voyageId, String title, String text, long atMillis) {
        Data data = new Data.Builder().putInt("notification_id", id).putInt("voyage_id", voyageId)
                .putString("title", title).putString("text", text).build();
        // The delay is counted from now; a time already passed gives a delay of zero instead of a
        // negative one, so the notification shows at once.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ScheduledNotificationWorker.class)
                .addTag(BaseWorker.tagFor(ScheduledNotificationWorker.class, WORKER_ID))
                .setInitialDelay(Math.max(0L, atMillis - System.currentTimeMillis()), TimeUnit.MILLISECONDS)
                .setInputData(data)
                .build();
        // REPLACE under a name built from the id means that scheduling id 300012 a second time
        // cancels the earlier waiting request and keeps only the new time and text.
        WorkManager.getInstance(context).enqueueUniqueWork(
                BaseWorker.getUniqueName(context, ScheduledNotificationWorker.class, String.valueOf(id)),
                ExistingWorkPolicy.REPLACE, request);
    }
}
