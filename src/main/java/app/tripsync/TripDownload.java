package app.tripsync;

import android.content.ContentValues;
import android.content.Context;

import com.velbevik.dao.model.container.travel.TravelRoles;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

import app.remote.VoyageRemote;
import app.trip.query.TripQueries;
import app.util5.SqlDatabase;
import config.ApiConfig;
import fragments.FragmentUtils;
import network.HttpClient;
import network.HttpResponse;

/**
 * The trip list download (TravelWorker's download_trip_list): each trip the server holds for the
 * signed-in user (GET .../voyages) gets its ZVOYAGE and trip-role rows, then is fetched and written
 * as fetchVoyageJson does it (VoyageRemote, writeVoyage, FragmentUtils.fetchAndMerge).
 */
public final class TripDownload {

    private TripDownload() {
    }

    /** False when the trip list could not be read. */
    public static boolean downloadTrips(Context context) {
        try {
            String url = String.format(Locale.US, "%s://%s/voyages", ApiConfig.scheme, ApiConfig.host);
            HttpResponse response = HttpClient.request("GET", url, TripSaver.headers(context), null, true, context);
            if (response == null || !response.isSuccessful() || !(response.body instanceof String)) {
                return false;
            }
            JSONArray voyages = new JSONObject((String) response.body).optJSONArray("voyages");
            SqlDatabase db = SqlDatabase.getInstance(context);
            for (int i = 0; voyages != null && i < voyages.length(); i++) {
                JSONObject voyage = voyages.getJSONObject(i);
                int id = voyage.optInt("id");
                TravelRoles role = TravelRoles.ROLE_TRAVELER;
                for (TravelRoles each : TravelRoles.values()) {
                    if (each.getName().equals(voyage.optString("role"))) {
                        role = each;
                    }
                }
                db.execSQL("INSERT INTO ZVOYAGE (ZIDMTRIP, ZNAME) SELECT ?, ? WHERE NOT EXISTS (SELECT 1 FROM ZVOYAGE WHERE ZIDMTRIP=?)",
                        new Object[]{id, voyage.optString("name"), id});
                db.execSQL("INSERT INTO ZTI_TRIPROLE_RELATION (ZVOYAGEID, ZTRIPROLEID, ZISMAIN) SELECT ?, ?, 0 WHERE NOT EXISTS"
                        + " (SELECT 1 FROM ZTI_TRIPROLE_RELATION WHERE ZVOYAGEID=? AND ZTRIPROLEID=?)", new Object[]{id, role.id, id, role.id});
                HttpResponse answer = VoyageRemote.fetch(id, null, role, context);
                if (answer == null || !answer.isSuccessful()) {
                    continue;
                }
                JSONObject body = new JSONObject((String) answer.body);
                TripQueries.writeVoyage(id, role, body.optJSONObject("voyage"), new ContentValues(), db);
                FragmentUtils.fetchAndMerge(id, role, true, body, null, db);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
