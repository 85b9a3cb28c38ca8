/*
 * A worker that empties the travel tables. It first lists from sqlite_master every table whose
 * name starts with ZTI_, plus ZVOYAGE, ZEXPENSE, ZNOTIFICATION and ZJOURNALENTRY. It then deletes
 * all their rows inside one transaction, and afterwards calls TripSync.refreshVoyage(-1, db).
 */
package com.velbevik.workers.app;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.work.WorkerParameters;

import com.velbevik.workers.BaseWorker;

import java.util.ArrayList;
import java.util.List;

import app.store.TripSync;
import app.util5.SqlDatabase;

/**
 * Deletes the travel data kept on the device: voyages, their trip items (ZTI_* tables), expenses,
 * notifications and journal entries, in one transaction; the screens are then told to reload.
 */
public class DeleteTravelDataWorker extends BaseWorker {

    public static final int WORKER_ID = 2012;

    public DeleteTravelDataWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public int getWorkerId() {
        return WORKER_ID;
    }

    @Override
    public Result doWork() {
        SqlDatabase db = SqlDatabase.getInstance(getApplicationContext());
        SQLiteDatabase database = db.getDatabase();
        List<String> tables = new ArrayList<>();
        // The underscore is escaped because a bare _ in LIKE matches any single character, so the
        // pattern ZTI_% alone would also catch a name such as ZTIX.
        try (Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND (name LIKE 'ZTI\\_%' ESCAPE '\\' OR name IN ('ZVOYAGE','ZEXPENSE','ZNOTIFICATION','ZJOURNALENTRY'))", null)) {
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0));
            }
        }
        database.beginTransaction();
        try {
            for (String table : tables) {
                // A stop in mid-loop returns retry without setTransactionSuccessful.
                // endTransaction then rolls back every table already emptied, so the next run
                // starts over.
                if (!isRunning()) {
                    return Result.retry();
                }
                // A null where clause removes every row but keeps the table.
                database.delete(table, null, null);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        TripSync.refreshVoyage(-1, db);
        return Result.success();
    }
}
