/*
 * Mirrors the server's trip list on the device. One GET lists the user's trips, and each trip is
 * then fetched in full and written inside its own database transaction. Afterwards, local trips
 * that were synced before but are no longer listed are deleted. Any exception makes the result
 * false, even when some trips were already committed.
 */
package app.tripsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velbevik.dao.model.container.travel.TravelRoles;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.remote.VoyageRemote;
import app.trip.model.TripInfo;
import app.trip.query.TripQueries;
import app.util5.SqlDatabase;
import config.ApiConfig;
import fragments.FragmentUtils;
import network.HttpClient;
import network.HttpResponse;
import tasks.BackgroundTask;

/**
 * The trip download (TravelWorker): each trip the server holds for the signed-in user (GET .../voyages)
 * is fetched, then gets its ZVOYAGE and trip-role rows and is written as fetchVoyageJson does it
 * (VoyageRemote, writeVoyage, FragmentUtils.fetchAndMerge).
 */
public final class TripDownload {

    private TripDownload() {
    }

    /**
     * False when the trip list could not be read. A trip is written only once the server has given
     * it, and not again once deleted on the device while its answer came; trips synced before that the
     * server no longer lists leave the device (deleteVoyage).
     */
    public static boolean downloadTrips(Context context, BackgroundTask task) {
        try {
            String url = String.format(Locale.US, "%s://%s/voyages", ApiConfig.scheme, ApiConfig.host);
            HttpResponse response = HttpClient.request("GET", url, TripSaver.headers(context), null, true, context);
            if (response == null || !response.isSuccessful() || !(response.body instanceof String)) {
                return false;
            }
            JSONArray voyages = new JSONObject((String) response.body).optJSONArray("voyages");
            SqlDatabase db = SqlDatabase.getInstance(context);
            List<Integer> listed = new ArrayList<>();
            // A body without "voyages" yields no trips, so every previously synced trip is then
            // collected as gone.
            for (int i = 0; voyages != null && i < voyages.length(); i++) {
                JSONObject voyage = voyages.getJSONObject(i);
                TripInfo trip = TripQueries.buildTripFromJson(voyage, context);
                int id = trip.id;
                // Added before the detail fetch, so a trip whose fetch fails below stays on the
                // device instead of being deleted as gone.
                listed.add(id);
                // Taken before the network call, so the check inside the transaction can tell
                // whether the trip was deleted locally while its answer was awaited.
                boolean known = TripQueries.voyageExists(id, db);
                TravelRoles role = TravelRoles.ROLE_TRAVELER;
                // An unknown or missing "role" keeps ROLE_TRAVELER.
                for (TravelRoles each : TravelRoles.values()) {
                    if (each.getName().equals(voyage.optString("role"))) {
                        role = each;
                    }
                }
                HttpResponse answer = VoyageRemote.fetch(id, null, role, context);
                if (answer == null || !answer.isSuccessful()) {
                    continue;
                }
                JSONObject body = new JSONObject((String) answer.body);
                // in one transaction: the trip is listed once its items are there
                db.beginTransaction();
                try {
                    // A trip that existed before the fetch but not now was deleted on the device
                    // meanwhile. continue leaves through finally without setTransactionSuccessful,
                    // so nothing is written for it.
                    if (known && !TripQueries.voyageExists(id, db)) {
                        continue;
                    }
                    // The NOT EXISTS guards make both inserts do nothing for rows already present;
                    // these statements leave an existing trip's ZNAME unchanged and only set its
                    // sku.
                    db.execSQL("INSERT INTO ZVOYAGE (ZIDMTRIP, ZNAME) SELECT ?, ? WHERE NOT EXISTS (SELECT 1 FROM ZVOYAGE WHERE ZIDMTRIP=?)",
                            new Object[]{id, trip.name, id});
                    db.execSQL("UPDATE ZVOYAGE SET ZFIRST_PRODUCT_SKU=? WHERE ZIDMTRIP=?", new Object[]{trip.firstGuideSku, id});
                    // The inserted relation row has ZISMAIN 0, so a newly downloaded trip is not
                    // made the main one here.
                    db.execSQL("INSERT INTO ZTI_TRIPROLE_RELATION (ZVOYAGEID, ZTRIPROLEID, ZISMAIN) SELECT ?, ?, 0 WHERE NOT EXISTS"
                            + " (SELECT 1 FROM ZTI_TRIPROLE_RELATION WHERE ZVOYAGEID=? AND ZTRIPROLEID=?)", new Object[]{id, role.id, id, role.id});
                    // A nonzero ZTIMESTAMP marks the trip's rows as synced. The cleanup below
                    // considers only such rows, so relation rows never stamped are left alone.
                    db.execSQL("UPDATE ZTI_TRIPROLE_RELATION SET ZTIMESTAMP=? WHERE ZVOYAGEID=?", new Object[]{helpers.AppUtils.nowSeconds(), id});
                    TripQueries.writeVoyage(id, role, body.optJSONObject("voyage"), new ContentValues(), db);
                    FragmentUtils.fetchAndMerge(id, role, true, body, null, db);
                    // Reached only when every write succeeded; an exception ends the transaction
                    // without it, which rolls back this trip's writes.
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            List<Integer> gone = new ArrayList<>();
            // Collects every stamped relation row whose trip was not in this listing.
            try (Cursor cursor = db.rawQuery("SELECT ZVOYAGEID FROM ZTI_TRIPROLE_RELATION WHERE ZTIMESTAMP<>0", null)) {
                while (cursor.moveToNext()) {
                    if (!listed.contains(cursor.getInt(0))) {
                        gone.add(cursor.getInt(0));
                    }
                }
            }
            for (int id : gone) {
                // Deletion runs after the loop, outside the per-trip transactions, and the task is
                // passed on to deleteVoyage.
                TripQueries.deleteVoyage(id, true, task, db);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
