/*
 * A worker that downloads the signed-in user's guide list and writes it into ZGUIDE in one
 * transaction. It needs a profile with a positive id and sends its auth token and identifier as
 * headers. Each guide updates the ZGUIDE row with the same ZIDMTRIP, or is inserted when no row
 * matched, unless refresh-only is set. Destination guides are then filled inside the same
 * transaction, voyages are refreshed only when some were filled, and SyncGuideWorker is enqueued
 * on every path that gets past parsing.
 */
package com.velbevik.workers.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.work.Data;
import androidx.work.WorkerParameters;

import com.velbevik.workers.BaseWorker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.common.AuthHelper;
import app.common.UserProfile;
import app.util5.SqlDatabase;
import network.HttpClient;
import network.HttpResponse;

/**
 * The main download: the guides of the signed-in user's account (GET /user/guides) are stored
 * in ZGUIDE (added, or renamed when known by id). Input: KEY_AI1 app id, KEY_AI2 guide id (-1 for
 * all), KEY_AI3 replace a running download, KEY_AI4 only refresh guides already on the device,
 * KEY_AI6 select the downloaded guides.
 */
public class DownloadWorker extends BaseWorker {

    public static final int WORKER_ID = 2020;

    public DownloadWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    /** The input of a download of the app's guides (see the class comment for the keys). */
    public static Data buildInputData(String appId, int guideId, boolean replace, boolean refreshOnly, boolean select) {
        return new Data.Builder()
                .putString("KEY_AI1", appId)
                .putInt("KEY_AI2", guideId)
                .putBoolean("KEY_AI3", replace)
                .putBoolean("KEY_AI4", refreshOnly)
                .putBoolean("KEY_AI6", select)
                .build();
    }

    @Override
    public int getWorkerId() {
        return WORKER_ID;
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        UserProfile profile = AuthHelper.getInstance(context).loadProfile(context);
        // With no signed-in user there is nothing to download, and success keeps the work from
        // being retried.
        if (profile.id <= 0) {
            return Result.success();
        }
        JSONObject headers = new JSONObject();
        try {
            headers.put("user-auth-token", profile.authToken);
            headers.put("uuid", profile.identifier);
        } catch (JSONException e) {
            return Result.failure();
        }
        HttpResponse response = HttpClient.request("GET", "/user/guides", headers, null, true, context);
        if (!response.isSuccessful() || !(response.body instanceof String)) {
            // Server errors (5xx) and code -1 are retried. A 404, or a successful response whose
            // body is not a String, ends the work as failed.
            return response.code >= 500 || response.code == -1 ? Result.retry() : Result.failure();
        }
        // -1 keeps every guide; any other value keeps only the guide with that id.
        int onlyGuide = getInputData().getInt("KEY_AI2", -1);
        boolean refreshOnly = getInputData().getBoolean("KEY_AI4", false);
        boolean select = getInputData().getBoolean("KEY_AI6", false);
        boolean filled = false;
        try {
            JSONArray guides = new JSONObject((String) response.body).optJSONArray("guides");
            SqlDatabase db = SqlDatabase.getInstance(context);
            SQLiteDatabase database = db.getDatabase();
            database.beginTransaction();
            try {
                // A stop ends the loop early, but the rows written so far still commit.
                for (int i = 0; guides != null && i < guides.length() && isRunning(); i++) {
                    JSONObject guide = guides.getJSONObject(i);
                    // A guide without an id reads as 0.
                    int id = guide.optInt("id");
                    if (onlyGuide != -1 && id != onlyGuide) {
                        continue;
                    }
                    ContentValues values = new ContentValues();
                    values.put("ZNAME", guide.optString("name"));
                    values.put("ZSKU", guide.optString("sku"));
                    if (select) {
                        // ZISSELECTED is only ever set to 1 here, never cleared.
                        values.put("ZISSELECTED", 1);
                    }
                    // Update comes first, by server id: a stored guide 42 is renamed in place,
                    // while an unknown 42 is inserted with ZIDMTRIP 42 unless refreshOnly is set.
                    int updated = database.update("ZGUIDE", values, "ZIDMTRIP=?", new String[]{String.valueOf(id)});
                    if (updated == 0 && !refreshOnly) {
                        values.put("ZIDMTRIP", id);
                        database.insert("ZGUIDE", null, values);
                    }
                }
                // This runs inside the transaction, so its writes commit or roll back together
                // with the guides.
                filled = fragments.FragmentUtils.fillDestinationGuides(db) > 0;
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } catch (JSONException e) {
            // A malformed body fails the work. The finally block has already ended the
            // transaction, rolling it back if the error came before setTransactionSuccessful.
            return Result.failure();
        }
        // the guides are synced: the trips' destinations that waited for them show them, and the places the
        // server leaves out of them come next
        if (filled) {
            app.store.TripSync.refreshVoyage(-1, SqlDatabase.getInstance(context));
        }
        SyncGuideWorker.enqueue(context);
        // A stop during the run reports retry, so WorkManager runs the download again later.
        return isRunning() ? Result.success() : Result.retry();
    }
}
