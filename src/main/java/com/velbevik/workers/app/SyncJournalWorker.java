/*
 * For a signed-in user (id above zero), gives that user id to every ZJOURNAL row whose ZUSERID is
 * null or -1 in one update statement; with no user nothing changes. It always reports success.
 */
package com.velbevik.workers.app;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.velbevik.workers.BaseWorker;

import app.common.AuthHelper;
import app.util5.SqlDatabase;

/**
 * Gives the journals kept without a user (ZJOURNAL.ZUSERID null or -1) to the signed-in user.
 */
public class SyncJournalWorker extends BaseWorker {

    public static final int WORKER_ID = 2016;

    public SyncJournalWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public int getWorkerId() {
        return WORKER_ID;
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        int userId = AuthHelper.getUserId(context);
        if (userId <= 0) {
            return Result.success();
        }
        // ifnull turns a null ZUSERID into -1, so a single comparison catches both the null rows
        // and the -1 rows.
        SqlDatabase.getInstance(context).execSql("update ZJOURNAL set ZUSERID=? where ifnull(ZUSERID,-1)=-1", new Object[]{userId});
        return Result.success();
    }
}
