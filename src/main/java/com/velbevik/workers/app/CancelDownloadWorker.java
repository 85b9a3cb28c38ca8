/*
 * A worker that stops all download work in three steps: the unique work named for DownloadWorker
 * and key "main_loader", every request tagged with DownloadWorker's class and WORKER_ID, and the
 * network calls that NetworkUtils holds pending.
 */
package com.velbevik.workers.app;

import android.content.Context;

import androidx.work.Data;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.velbevik.workers.BaseWorker;

import netutil.NetworkUtils;

/**
 * Stops the content download: the main download (unique work "main_loader") and any other
 * DownloadWorker request are cancelled, with their network calls. The output repeats the input
 * flag "shouldRefreshLayout", for the screen observing this work.
 */
public class CancelDownloadWorker extends BaseWorker {

    public static final int WORKER_ID = 2022;

    public CancelDownloadWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public int getWorkerId() {
        return WORKER_ID;
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        WorkManager workManager = WorkManager.getInstance(context);
        // The name is built the way enqueueUnique builds it, so it matches only a download
        // enqueued with the key main_loader.
        workManager.cancelUniqueWork(BaseWorker.getUniqueName(context, DownloadWorker.class, "main_loader"));
        BaseWorker.cancel(DownloadWorker.WORKER_ID, context, DownloadWorker.class);
        NetworkUtils.cancelPendingCalls();
        // The flag defaults to false when the input lacks it.
        boolean refresh = getInputData().getBoolean("shouldRefreshLayout", false);
        return Result.success(new Data.Builder().putBoolean("shouldRefreshLayout", refresh).build());
    }
}
