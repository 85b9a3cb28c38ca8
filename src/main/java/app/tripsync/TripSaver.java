/*
 * Pushes a trip's local state to the server. save reads the trip's ZNAME, then sends PUT with the
 * name when the row exists or DELETE when it does not. rename updates the local name first and
 * then saves, and create POSTs a new trip. Every request uses headers(), and every answer passes
 * through toResult.
 */
package app.tripsync;

import android.content.Context;
import android.database.Cursor;

import org.json.JSONObject;

import java.util.Locale;

import app.api.ApiResult;
import app.util5.SqlDatabase;
import config.ApiConfig;
import network.HttpClient;
import network.HttpResponse;

/**
 * Sends a trip's state to the server. A trip still on the device is saved (its name); a trip
 * removed from the device is deleted on the server.
 */
public final class TripSaver {

    private TripSaver() {
    }

    /**
     * Shared with TripDownload. Declared to throw, and every caller here catches it and returns
     * null or false.
     */
    static JSONObject headers(Context context) throws Exception {
        JSONObject headers = new JSONObject();
        headers.put("Authorization", network.RequestHeaders.authorization(context));
        headers.put("Content-Type", "application/json");
        return headers;
    }

    static String voyageUrl(int voyageId) {
        return String.format(Locale.US, "%s://%s/%d", ApiConfig.scheme, ApiConfig.host, voyageId);
    }

    /** The trip's name on the device, or null when the trip is not on the device. */
    public static String readName(int voyageId, SqlDatabase db) {
        // A row whose ZNAME is NULL also returns null, which save treats like a missing trip.
        try (Cursor cursor = db.rawQuery("SELECT ZNAME FROM ZVOYAGE WHERE ZIDMTRIP=?",
                new String[]{String.valueOf(voyageId)})) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        return null;
    }

    /** Saves (PUT) or deletes (DELETE) the trip on the server; null when no answer came. */
    public static ApiResult save(int voyageId, Context context) {
        try {
            String name = readName(voyageId, SqlDatabase.getInstance(context));
            HttpResponse response;
            // An empty name still counts as present and is sent with PUT; only null sends DELETE,
            // with an empty body.
            if (name == null) {
                response = HttpClient.request("DELETE", voyageUrl(voyageId), headers(context), "", true, context);
            } else {
                JSONObject body = new JSONObject();
                body.put("name", name);
                response = HttpClient.request("PUT", voyageUrl(voyageId), headers(context), body, true, context);
            }
            return toResult(response);
        } catch (Exception e) {
            // Any exception, including a failure while building the headers, yields null, the same
            // as no answer.
            return null;
        }
    }

    /** Renames the trip on the device, then saves it on the server. */
    public static ApiResult rename(int voyageId, String name, Context context) {
        SqlDatabase db = SqlDatabase.getInstance(context);
        // The local update runs first so that save reads the new name. When no row has this id,
        // nothing is updated and save sends DELETE instead.
        db.execSQL("UPDATE ZVOYAGE SET ZNAME=? WHERE ZIDMTRIP=?", new Object[]{name, voyageId});
        return save(voyageId, context);
    }

    /** Creates a trip on the server (POST .../voyages {"name"}); the trip list sync then brings it to the device. */
    public static ApiResult create(String name, Context context) {
        try {
            JSONObject body = new JSONObject();
            body.put("name", name);
            String url = String.format(Locale.US, "%s://%s/voyages", ApiConfig.scheme, ApiConfig.host);
            return toResult(HttpClient.request("POST", url, headers(context), body, true, context));
        } catch (Exception e) {
            return null;
        }
    }

    static ApiResult toResult(HttpResponse response) {
        // A code of 0 or below means no HTTP answer arrived. Any real status, error codes
        // included, becomes an ApiResult with the body as text.
        if (response == null || response.code <= 0) {
            return null;
        }
        return new ApiResult(response.code, response.body == null ? null : response.body.toString());
    }
}
