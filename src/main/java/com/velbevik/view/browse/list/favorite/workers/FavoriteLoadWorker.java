/*
 * Worker that reads the ids of favourite, non-hidden POIs from the local database and returns them
 * as an int array in its output Data under "favorite_ids".
 */
package com.velbevik.view.browse.list.favorite.workers;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.velbevik.workers.BaseWorker;

import android.database.Cursor;

import androidx.work.Data;

import java.util.ArrayList;
import java.util.List;

import app.util5.SqlDatabase;

/**
 * Loads the favorite POIs (ZPOI.ZFAVORITE=1) of the device; their ids are the output "favorite_ids" for the list observing this work.
 */
public class FavoriteLoadWorker extends BaseWorker {

    /**
     * Returned by getWorkerId.
     */
    public static final int WORKER_ID = 2007;

    public FavoriteLoadWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public int getWorkerId() {
        return WORKER_ID;
    }

    @Override
    public Result doWork() {
        List<Integer> ids = new ArrayList<>();
        try (Cursor cursor = SqlDatabase.getInstance(getApplicationContext())
                .rawQuery("select ZIDMTRIP from ZPOI where ZFAVORITE=1 and ifnull(ZHIDDEN,0)=0", null)) {
            // Reading stops early once isRunning() is false, yet the worker still succeeds with
            // the ids read so far.
            while (cursor.moveToNext() && isRunning()) {
                ids.add(cursor.getInt(0));
            }
        }
        // The boxed list is copied into an int[] for putIntArray; no favourites gives an empty
        // array.
        int[] values = new int[ids.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = ids.get(i);
        }
        return Result.success(new Data.Builder().putIntArray("favorite_ids", values).build());
    }
}
