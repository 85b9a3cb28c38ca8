/*
 * Collects the SKU of every guide stored in zguide, asks the server which POIs it excludes for
 * them, and passes the parsed JSON answer to GuideUtils.saveExcludedPois with the same database.
 * enqueue queues the worker as unique work, so at most one run waits at a time. Server errors and
 * lost connections end in a retry, while other failed answers and unreadable bodies end in
 * failure.
 */
package com.velbevik.workers.app;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.velbevik.workers.BaseWorker;

import android.database.Cursor;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import app.util2.GuideUtils;
import app.util5.SqlDatabase;
import network.HttpClient;
import network.HttpResponse;

/**
 * Syncs the POIs the server excludes from the guides on the device: GET /excluded_pois?skus=... answers {sku: [poi ids]}, which replaces the stored exclusions (GuideUtils.saveExcludedPois).
 */
public class SyncGuideWorker extends BaseWorker {

    public static final int WORKER_ID = 2011;

    public SyncGuideWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    /** Queues the sync once a network is there; a sync still waiting is replaced. */
    public static void enqueue(Context context) {
        BaseWorker.enqueueUnique(WORKER_ID, true, "", SyncGuideWorker.class, null, false,
                androidx.work.ExistingWorkPolicy.REPLACE, context);
    }

    @Override
    public int getWorkerId() {
        return WORKER_ID;
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        SqlDatabase db = SqlDatabase.getInstance(context);
        StringBuilder skus = new StringBuilder();
        // Rows with a null or empty zsku are filtered out in SQL, so every appended value is
        // non-empty; guides "A1" and "B2" give "A1,B2", which Uri.encode sends with the comma
        // percent-encoded.
        try (Cursor cursor = db.rawQuery("select zsku from zguide where ifnull(zsku,'')!=''", null)) {
            while (cursor.moveToNext()) {
                if (skus.length() > 0) {
                    skus.append(',');
                }
                skus.append(cursor.getString(0));
            }
        }
        // With no guide carrying a SKU there is nothing to ask about, so no request is sent.
        if (skus.length() == 0) {
            return Result.success();
        }
        HttpResponse response = HttpClient.request("GET", "/excluded_pois?skus=" + Uri.encode(skus.toString()), null, null, true, context);
        if (!response.isSuccessful() || !(response.body instanceof String)) {
            // Code -1 and any 5xx code lead to a retry; any other failed code, or a successful
            // answer whose body is not a String, gives failure.
            return response.code >= 500 || response.code == -1 ? Result.retry() : Result.failure();
        }
        try {
            GuideUtils.saveExcludedPois(this, new JSONObject((String) response.body), db);
        } catch (JSONException e) {
            return Result.failure();
        }
        // A run that saved the answer but then finds isRunning false asks for a retry instead of
        // success.
        return isRunning() ? Result.success() : Result.retry();
    }
}
