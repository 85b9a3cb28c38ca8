/*
 * Gives the location workers one shared tag and a time margin of 86,400,000 ms (24 × 60 × 60 ×
 * 1000). cancelWork cancels all work carrying that tag through WorkManager, whether it is queued
 * or running. The class extends the plain Worker, not BaseWorker.
 */
package com.velbevik.workers.location;

import android.content.Context;

import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/** Base of the location-tracking workers: they are enqueued under {@link #WORK_TAG}. */
public abstract class BaseLocationWorker extends Worker {

    /** Tag every location worker is enqueued with. */
    public static final String WORK_TAG = "location_worker";
    /** How long after a trip's end (epoch milliseconds) traveller tracking stays possible: one day. */
    public static final long TRACKING_TIME_MARGIN = 24L * 60L * 60L * 1000L;

    protected BaseLocationWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /** Cancels every enqueued or running location worker. */
    public static void cancelWork(Context context) {
        WorkManager.getInstance(context.getApplicationContext()).cancelAllWorkByTag(WORK_TAG);
    }
}
