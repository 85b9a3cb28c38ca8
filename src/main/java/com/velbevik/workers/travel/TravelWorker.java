/*
 * Runs the trip sync in a fixed order: the optional main download, then the trip download with
 * this worker passed as its BackgroundTask, then the optional expense and reminder workers, and
 * last a TripSync.refreshVoyage call for each voyage stored in ZVOYAGE. Input flags turn on the
 * optional steps, and each flag defaults to false.
 */
package com.velbevik.workers.travel;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.velbevik.workers.BaseWorker;

import android.database.Cursor;

import androidx.work.Data;
import androidx.work.WorkManager;

import com.velbevik.view.expense.workers.ExpenseWorker;

import java.util.ArrayList;
import java.util.List;

import app.store.TripSync;
import app.util2.GuideUtils;
import app.util5.SqlDatabase;

/**
 * The trip sync (GuideUtils.scheduleTravelSync). The account's trips are downloaded (app.tripsync.TripDownload), with download_trip_list the account's guides too (main download, kept when one runs); with syncExpense the expenses are synced; with FORCE_DL or ON_ADD_ITEM the flight and activity reminders are scheduled again. Then every voyage on the device is announced as refreshed (app.store.TripSync), so the screens and the waiting trip handles reload.
 */
public class TravelWorker extends BaseWorker implements tasks.BackgroundTask {

    public static final int WORKER_ID = 2009;

    public TravelWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public int getWorkerId() {
        return WORKER_ID;
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        Data input = getInputData();
        WorkManager workManager = WorkManager.getInstance(context);
        if (input.getBoolean("download_trip_list", false)) {
            GuideUtils.startMainDownload(context, false);
        }
        // The trip download runs after the main download is started and before ZVOYAGE is read, so
        // the voyage list below is taken only after it returns.
        app.tripsync.TripDownload.downloadTrips(context, this);
        if (input.getBoolean("syncExpense", false)) {
            workManager.enqueue(BaseWorker.createRequest(ExpenseWorker.WORKER_ID, true, ExpenseWorker.class, null));
        }
        // Either flag queues both reminder workers again; their notifications are unique per id,
        // so the new run replaces earlier reminders instead of doubling them.
        if (input.getBoolean("FORCE_DL", false) || input.getBoolean("ON_ADD_ITEM", false)) {
            workManager.enqueue(BaseWorker.createRequest(FlightAlarmWorker.WORKER_ID, false, FlightAlarmWorker.class, null));
            workManager.enqueue(BaseWorker.createRequest(EventVisitWorker.WORKER_ID, false, EventVisitWorker.class, null));
        }
        SqlDatabase db = SqlDatabase.getInstance(context);
        List<Integer> voyages = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("select ZIDMTRIP from ZVOYAGE", null)) {
            while (cursor.moveToNext()) {
                voyages.add(cursor.getInt(0));
            }
        }
        // With no voyage stored, -1 is added so that refreshVoyage still runs once.
        if (voyages.isEmpty()) {
            voyages.add(-1);
        }
        for (int voyageId : voyages) {
            // isRunning is checked before each voyage; once it is false the remaining voyages are
            // left out and the run asks for a retry.
            if (!isRunning()) {
                return Result.retry();
            }
            TripSync.refreshVoyage(voyageId, db);
        }
        return Result.success();
    }
}
