/*
 * Reads every ZSUGGESTPOICORRECTION row, builds one JSON body per row and posts it; a row is
 * deleted only after its own request succeeds. Rows whose request fails stay in the table and set
 * a flag that makes the run end in a retry, and so does finding isRunning false. enqueue keeps at
 * most one run waiting.
 */
package com.velbevik.workers.app;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.velbevik.workers.BaseWorker;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

import app.util5.SqlDatabase;
import network.HttpClient;
import network.HttpResponse;

/**
 * Sends the place corrections the user suggested (ZSUGGESTPOICORRECTION) to the server (POST /poi_corrections, one JSON object each); each row the server accepted is removed, the others are tried again later.
 */
public class SyncUserReviewWorker extends BaseWorker {

    public static final int WORKER_ID = 2014;

    public SyncUserReviewWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    /** Queues the sending once a network is there; a sending still waiting is replaced. */
    public static void enqueue(Context context) {
        BaseWorker.enqueueUnique(WORKER_ID, true, "", SyncUserReviewWorker.class, null, false,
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
        boolean failed = false;
        try (Cursor cursor = db.rawQuery("select Z_PK, ZPOIIDMTRIP, ZTYPE, ZNAME, ZADDRESS, ZPHONE, ZEMAIL, ZWEBSITE,"
                + " ZOPENINGHOURS, ZDESCRIPTION, ZINFO, ZCREATEDAT from ZSUGGESTPOICORRECTION", null)) {
            while (cursor.moveToNext() && isRunning()) {
                JSONObject body = new JSONObject();
                try {
                    body.put("poi_id", cursor.getInt(1));
                    // The keys must stay in the order of the selected columns: key i is read from
                    // column i + 2, so "type" comes from ZTYPE (column 2) and "info" from ZINFO
                    // (column 10).
                    String[] keys = {"type", "name", "address", "phone", "email", "website", "opening_hours", "description", "info"};
                    for (int i = 0; i < keys.length; i++) {
                        // A null column gives a null value, and org.json's put removes the key for
                        // null, so empty fields are left out of the body.
                        body.put(keys[i], cursor.getString(i + 2));
                    }
                    body.put("created_at", cursor.getLong(11));
                } catch (JSONException e) {
                    // A row that cannot be turned into JSON is skipped without setting the failure
                    // flag, so it stays in the table but does not force a retry.
                    continue;
                }
                HttpResponse response = HttpClient.request("POST", "/poi_corrections",
                        network.RequestHeaders.of(context, true), body, true, context);
                if (response.isSuccessful()) {
                    db.delete("ZSUGGESTPOICORRECTION", "Z_PK=?", new String[]{String.valueOf(cursor.getLong(0))});
                } else {
                    failed = true;
                }
            }
        }
        return failed || !isRunning() ? Result.retry() : Result.success();
    }
}
