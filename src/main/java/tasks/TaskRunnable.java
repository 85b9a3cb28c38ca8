/*
 * Loads data for one of two screens. run does the reading on EventBus's background pool with the
 * application context, then hands the result to show on the main thread. Kind 7 reads the main
 * voyage id and its name for TripCreateFragment; every other kind downloads the airline list for
 * SearchFlightFragment. show checks the fragment again before touching it, because it may have
 * gone while the work ran.
 */
package tasks;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.acis.guides.R;
import com.velbevik.view.travel.segment.TripCreateFragment;
import com.velbevik.view.travel.segment.flight.SearchFlightFragment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.datepicker.LanguageHelper;
import app.trip.query.TripQueries;
import app.tripsync.TripSaver;
import app.util5.SqlDatabase;
import common.StringUtils;
import config.ApiConfig;
import flightlist.FlightAdapter;
import fragments.FragmentUtils;
import items.FlightItem;

/**
 * Screen loading tasks: the data is read in the background, then shown on the main thread.
 * 7: the trip screen in edit mode loads the main trip (its id into state, its name into the
 * name field). 11: the flight search loads the airlines of the flight-schedule service.
 */
public class TaskRunnable implements Runnable {

    public final Fragment fragment;
    public final int kind;

    public TaskRunnable(Fragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void run() {
        final Context context = fragment.getContext();
        // A fragment without a context is not attached, and then nothing is loaded.
        if (context == null) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        EventBus.executeInBackground(() -> {
            // Every kind other than 7 takes the airline path, not only 11.
            final Object data = kind == 7 ? loadTrip(appContext) : loadAirlines(appContext);
            EventBus.runOnMain(() -> show(data));
        });
    }

    /** {voyage id, name}. */
    static Object[] loadTrip(Context context) {
        SqlDatabase db = SqlDatabase.getInstance(context);
        int voyageId = TripQueries.getMainVoyageId(db);
        // A voyage id of 0 or below skips the name read, so id 0 gives {0, null}.
        return new Object[]{voyageId, voyageId > 0 ? TripSaver.readName(voyageId, db) : null};
    }

    /** The active airlines with an IATA code, from the flight-schedule service (empty when it can't be reached). */
    static List<FlightItem> loadAirlines(Context context) {
        List<FlightItem> airlines = new ArrayList<>();
        String appId = StringUtils.readKey(R.string.FDSKJFDS_sk, R.string.FDSKJFDS_em, R.string.FDSKJFDS_ss, context);
        String appKey = StringUtils.readKey(R.string.TEGGG_sk, R.string.TEGGG_em, R.string.TEGGG_ss, context);
        String url = "https://" + ApiConfig.flightScheduleHost + "/flex/airlines/rest/v1/json/active?appId=" + appId
                + "&appKey=" + appKey;
        String content = LanguageHelper.download(url, 60000, null, false, 60000).content;
        JSONArray list = StringUtils.parseJson(content).optJSONArray("airlines");
        // A missing "airlines" entry, or one that is not an array, gives the empty list.
        if (list == null) {
            return airlines;
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject airline = list.optJSONObject(i);
            // optString gives an empty string for a missing iata, so entries without one are
            // skipped, as are entries that are not objects.
            if (airline != null && !airline.optString("iata").isEmpty()) {
                airlines.add(new FlightItem(airline.optString("iata"), airline.optString("icao"), airline.optString("name")));
            }
        }
        return airlines;
    }

    @SuppressWarnings("unchecked")
    void show(Object data) {
        // The result arrives later on the main thread, so a fragment that became unavailable in
        // the meantime is left untouched.
        if (FragmentUtils.isUnavailable(fragment)) {
            return;
        }
        if (kind == 7) {
            TripCreateFragment tripFragment = (TripCreateFragment) fragment;
            Object[] trip = (Object[]) data;
            // The id is stored even when it is 0. The name field changes only when both a name and
            // the field exist.
            tripFragment.state = (Integer) trip[0];
            if (trip[1] != null && tripFragment.travelNameET != null) {
                tripFragment.travelNameET.setTextValue((String) trip[1]);
            }
        } else {
            SearchFlightFragment flightFragment = (SearchFlightFragment) fragment;
            // The list is replaced only when the list manager and its adapter exist; otherwise the
            // loaded airlines are dropped.
            if (flightFragment.listManager != null && flightFragment.listManager.adapter != null) {
                ((FlightAdapter) flightFragment.listManager.adapter).setItems((List<FlightItem>) data);
            }
        }
    }
}
