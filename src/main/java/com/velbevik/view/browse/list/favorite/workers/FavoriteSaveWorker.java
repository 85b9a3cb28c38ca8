/*
 * Worker for saving favourites. enqueue puts it in the queue under a unique "favorites" name, and
 * when it runs it only queues SaveItineraryWorker under the same suffix. Each step uses REPLACE,
 * so a newer change supersedes the queued one.
 */
package com.velbevik.view.browse.list.favorite.workers;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.velbevik.workers.BaseWorker;

import androidx.work.ExistingWorkPolicy;
import androidx.work.WorkManager;

import com.velbevik.workers.app.SaveItineraryWorker;

/**
 * Saves the favorites to the server: they travel with the user's itinerary, so the itinerary save (SaveItineraryWorker) is queued, replacing one not started yet.
 */
public class FavoriteSaveWorker extends BaseWorker {

    public static final int WORKER_ID = 2005;

    public FavoriteSaveWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    /** Queues the save once a favourite, a user place or a picture changed (REPLACE: the latest change counts). */
    public static void enqueue(Context context) {
        // The arguments go to BaseWorker.enqueueUnique along with this worker's id and the
        // "favorites" name.
        BaseWorker.enqueueUnique(WORKER_ID, true, "favorites", FavoriteSaveWorker.class, null, false,
                ExistingWorkPolicy.REPLACE, context);
    }

    @Override
    public int getWorkerId() {
        return WORKER_ID;
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        // The unique name is built from SaveItineraryWorker and "favorites", so repeated favourite
        // changes keep only one itinerary save in the queue.
        WorkManager.getInstance(context).enqueueUniqueWork(
                BaseWorker.getUniqueName(context, SaveItineraryWorker.class, "favorites"),
                ExistingWorkPolicy.REPLACE,
                BaseWorker.createRequest(2019, true, SaveItineraryWorker.class, null));
        // Success is returned as soon as the save is queued; this worker does not wait for the
        // save itself.
        return Result.success();
    }
}
