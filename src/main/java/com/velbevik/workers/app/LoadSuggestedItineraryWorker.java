/*
 * Replaces the shared DestinationStore.current with the result of DestinationStore.load(true,
 * ...), read through the app's SqlDatabase instance, and always reports success. Code that reads
 * DestinationStore.current sees the new value only once this run has assigned it.
 */
package com.velbevik.workers.app;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.velbevik.workers.BaseWorker;

import app.data.DestinationStore;
import app.util5.SqlDatabase;

/**
 * Loads the main (suggested) itinerary of the selected guide into memory, creating it when the device has none yet.
 */
public class LoadSuggestedItineraryWorker extends BaseWorker {

    public static final int WORKER_ID = 2018;

    public LoadSuggestedItineraryWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public int getWorkerId() {
        return WORKER_ID;
    }

    @Override
    public Result doWork() {
        DestinationStore.current = DestinationStore.load(true, SqlDatabase.getInstance(getApplicationContext()));
        return Result.success();
    }
}
