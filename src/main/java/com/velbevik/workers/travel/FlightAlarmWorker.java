/*
 * Reads the ZTI_TRANSPORT rows whose type is "flight" in any letter case and whose start lies
 * after now. For each it schedules a notification three hours before departure, naming the
 * departure and arrival cities. The notification id is 300000 + ZID, and schedule replaces work
 * under the same id, so repeated runs update reminders rather than duplicate them.
 */
package com.velbevik.workers.travel;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.velbevik.workers.BaseWorker;

import android.database.Cursor;

import com.acis.guides.R;

import app.util5.SqlDatabase;

/**
 * Schedules a reminder 3 hours before each upcoming flight of the device's voyages (ZTI_TRANSPORT of type flight), one per flight.
 */
public class FlightAlarmWorker extends BaseWorker {

    public static final int WORKER_ID = 2006;

    public FlightAlarmWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public int getWorkerId() {
        return WORKER_ID;
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        long now = System.currentTimeMillis();
        // lower(ifnull(...)) lets "Flight" and "FLIGHT" match, while a null type becomes '' and
        // never matches.
        try (Cursor cursor = SqlDatabase.getInstance(context).rawQuery("select ZID, ZVOYAGEID, ZSTARTDATE, ZDEPARTURE_CITY, ZARRIVAL_CITY"
                + " from ZTI_TRANSPORT where lower(ifnull(ZTRANSPORT_TYPE,''))='flight' and ZSTARTDATE>?",
                new String[]{String.valueOf(now / 1000L)})) {
            while (cursor.moveToNext() && isRunning()) {
                // ZSTARTDATE holds epoch seconds
                long departure = cursor.getLong(2) * 1000L;
                // A flight leaving in two hours gives a time one hour ago; schedule turns that
                // into no delay, so the reminder shows at once.
                ScheduledNotificationWorker.schedule(context, 300000 + cursor.getInt(0), cursor.getInt(1),
                        context.getString(R.string.flight_reminder_title),
                        context.getString(R.string.flight_reminder_text, cursor.getString(3), cursor.getString(4)),
                        departure - REMINDER_BEFORE_MS);
            }
        }
        return Result.success();
    }

    /** How long before departure the reminder shows: 3 hours. */
    public static final long REMINDER_BEFORE_MS = 3L * 60L * 60L * 1000L;
}
