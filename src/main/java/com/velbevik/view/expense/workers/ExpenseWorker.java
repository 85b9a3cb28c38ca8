/*
 * Background work for the signed-in user. It collects the voyage ids of main trips from the local
 * database, fetches the server's expenses for each, and hands the JSON to
 * ExpenseSync.syncExpenses. A failed request, a non-string body, bad JSON or an incomplete sync
 * makes the whole run ask for a retry, but the remaining voyages are still processed.
 */
package com.velbevik.view.expense.workers;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.velbevik.workers.BaseWorker;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.common.AuthHelper;
import app.expense.ExpenseSync;
import app.util5.SqlDatabase;
import config.ApiConfig;
import network.HttpClient;
import network.HttpResponse;

/**
 * Syncs the signed-in user's expenses of the main trip with the server (GET https://&lt;host&gt;/&lt;voyage&gt;/expenses, then ExpenseSync.syncExpenses, which also sends the local ones).
 */
public class ExpenseWorker extends BaseWorker {

    public static final int WORKER_ID = 2001;

    public ExpenseWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public int getWorkerId() {
        return WORKER_ID;
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        int userId = AuthHelper.getUserId(context);
        // With no signed-in user there is nothing to sync; returning success keeps the work from
        // being retried.
        if (userId <= 0) {
            return Result.success();
        }
        List<Integer> voyages = new ArrayList<>();
        // the main trip's: syncExpenses sends the main trip's expenses (queryExpenses) under the voyage it is given
        try (Cursor cursor = SqlDatabase.getInstance(context).rawQuery("select ZVOYAGEID from ZTI_TRIPROLE_RELATION where zismain=1 and ZVOYAGEID>0", null)) {
            while (cursor.moveToNext()) {
                voyages.add(cursor.getInt(0));
            }
        }
        boolean complete = true;
        for (int voyageId : voyages) {
            // Checked before each request, so a stopped worker leaves early; retry lets the
            // remaining voyages run next time.
            if (!isRunning()) {
                return Result.retry();
            }
            HttpResponse response = HttpClient.request("GET", "https://" + ApiConfig.HOST + "/" + voyageId + "/expenses",
                    network.RequestHeaders.of(context, true), null, true, context);
            if (!response.isSuccessful() || !(response.body instanceof String)) {
                complete = false;
                continue;
            }
            try {
                // The &= keeps complete false once any voyage fails. isRunning is passed so the
                // sync can check the same stop condition.
                complete &= ExpenseSync.syncExpenses(userId, voyageId, new JSONObject((String) response.body), this::isRunning, context);
            } catch (JSONException e) {
                complete = false;
            }
        }
        return complete ? Result.success() : Result.retry();
    }
}
