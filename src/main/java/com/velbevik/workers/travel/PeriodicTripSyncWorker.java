/*
 * Each run only calls GuideUtils.scheduleTripSync with false and reports success. The sync work
 * itself runs elsewhere, so this worker finishes quickly and never retries.
 */
package com.velbevik.workers.travel;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.velbevik.workers.BaseWorker;

import app.util2.GuideUtils;

/**
 * The periodic trip sync: each run queues the trip sync (GuideUtils.scheduleTripSync) without the trip list.
 */
public class PeriodicTripSyncWorker extends BaseWorker {

    public static final int WORKER_ID = 1268940;

    public PeriodicTripSyncWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public int getWorkerId() {
        return WORKER_ID;
    }

    @Override
    public Result doWork() {
        GuideUtils.scheduleTripSync(getApplicationContext(), false);
        return Result.success();
    }
}
