/*
 * Collects up to three distinct, non-empty names of reviewable POIs joined to ZVISIT and, if any
 * were found, shows one notification listing them through ScheduledNotificationWorker.show. It
 * always succeeds, whether or not the notification could be posted.
 */
package com.velbevik.workers.travel;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.velbevik.workers.BaseWorker;

import android.database.Cursor;

import com.acis.guides.R;

import app.util5.SqlDatabase;

/**
 * Invites the user to rate the reviewable places of their trips (POIs of ZVISIT rows marked ZREVIEWABLE) with a notification.
 */
public class UserReviewWorker extends BaseWorker {

    public static final int WORKER_ID = 2003;

    public UserReviewWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public int getWorkerId() {
        return WORKER_ID;
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        StringBuilder names = new StringBuilder();
        int count = 0;
        try (Cursor cursor = SqlDatabase.getInstance(context).rawQuery("select distinct ZPOI.ZNAME from ZVISIT"
                + " join ZPOI on ZPOI.ZIDMTRIP=ZVISIT.ZPOI where ZPOI.ZREVIEWABLE=1 and ifnull(ZPOI.ZNAME,'')!=''", null)) {
            // Names "A", "B", "C" and "D" give "A, B, C"; the fourth row is fetched by moveToNext
            // but the count check stops the loop before it is appended.
            while (cursor.moveToNext() && count < 3) {
                if (count > 0) {
                    names.append(", ");
                }
                names.append(cursor.getString(0));
                count++;
            }
        }
        if (count > 0) {
            // WORKER_ID serves as the notification id, so a later invitation replaces one that is
            // still shown.
            ScheduledNotificationWorker.show(context, WORKER_ID, context.getString(R.string.review_reminder_title),
                    context.getString(R.string.review_reminder_text, names.toString()));
        }
        return Result.success();
    }
}
