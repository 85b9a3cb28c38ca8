/*
 * Reads every ZTI_ACTIVITY row starting after now and schedules a ScheduledNotificationWorker run
 * one hour before its start. The title comes from a string resource and the text is the activity's
 * name from its decrypted ZDATA. Each activity gets notification id 400000 + ZID, and schedule
 * replaces work queued under the same id, so running this again updates reminders instead of
 * adding copies.
 */
package com.velbevik.workers.travel;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.velbevik.workers.BaseWorker;

import android.database.Cursor;

import com.acis.guides.R;

import org.json.JSONObject;

import app.util5.SqlDatabase;

/**
 * Schedules a reminder one hour before each upcoming activity of the device's voyages (ZTI_ACTIVITY), one per activity.
 */
public class EventVisitWorker extends BaseWorker {

    public static final int WORKER_ID = 2004;

    public EventVisitWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public int getWorkerId() {
        return WORKER_ID;
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        SqlDatabase db = SqlDatabase.getInstance(context);
        long now = System.currentTimeMillis();
        // ZSTARTDATE is compared in seconds, hence the division of now by 1000.
        try (Cursor cursor = db.rawQuery("select ZID, ZVOYAGEID, ZSTARTDATE, ZDATA from ZTI_ACTIVITY where ZSTARTDATE>?",
                new String[]{String.valueOf(now / 1000L)})) {
            while (cursor.moveToNext() && isRunning()) {
                // ZSTARTDATE holds epoch seconds; ZDATA is the activity's encrypted JSON
                long start = cursor.getLong(2) * 1000L;
                String name = "";
                try {
                    // Any failure while decrypting or parsing leaves the name empty, so the
                    // reminder is still scheduled with its title alone.
                    String data = db.columnDecoder.decrypt(cursor.getString(3));
                    name = data == null ? "" : new JSONObject(data).optString("name");
                } catch (Exception e) {
                    name = "";
                }
                // An activity starting in 30 minutes gives a time 30 minutes in the past; schedule
                // clamps the delay to zero, so that reminder shows at once.
                ScheduledNotificationWorker.schedule(context, 400000 + cursor.getInt(0), cursor.getInt(1),
                        context.getString(R.string.event_reminder_title), name, start - REMINDER_BEFORE_MS);
            }
        }
        return Result.success();
    }

    /** How long before the start the reminder shows: 1 hour. */
    public static final long REMINDER_BEFORE_MS = 60L * 60L * 1000L;
}
