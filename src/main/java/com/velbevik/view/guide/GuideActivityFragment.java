/*
 * Builds the guide screen from two arguments: the guide SKU and the destination id. The view wires
 * the toolbar buttons to TripQueries.onGuideMenuClick. load fills in the title and current
 * weather, while showPlaces reads the place list on a background thread and sets the adapter on
 * the main thread. Every background result is dropped once the fragment is no longer added. A
 * TripManager update, or OK on the nearby dialog, re-reads the places, and a tapped place opens
 * the place pager at that place.
 */
package com.velbevik.view.guide;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.acis.guides.R;
import com.velbevik.view.poi.items.pager.PoiPagerFragment;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.actions.ActionHandler;
import app.trip.query.TripQueries;
import app.util.MapAppUtils;
import app.util2.GuideUtils;
import app.util5.SqlDatabase;
import app.util6.AppUtils;
import dialogs.DialogHelper;
import fetch.FetchResult;
import settings.AppSettings;
import tasks.EventBus;
import weather.WeatherType;
import weatherlocation.WeatherLocation;
import weatherquery.WeatherArgs;

/** The guide screen: its toolbar actions (favourite, search, nearby, augmented reality) go through TripQueries. */
public class GuideActivityFragment extends Fragment implements DialogHelper.ButtonListener {

    public static final String ARG_GUIDE_SKU = "guide_sku";
    public static final String ARG_DESTINATION_ID = "destination_id";

    public FavoriteController favoriteController;
    /**
     * cameraRequestCode is both the permission request code and a dialog id. Dialogs shown under
     * either code report back to onPositiveBtnClick.
     */
    public int nearByRequestCode = 4601;
    public int cameraRequestCode = 4602;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments give an empty SKU rather than null.
        String sku = getArguments() == null ? "" : getArguments().getString(ARG_GUIDE_SKU, "");
        favoriteController = new FavoriteController(requireContext(), sku);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guide, container, false);
        for (int id : new int[]{R.id.upgradeBtn, R.id.favoriteBtn, R.id.searchBtn, R.id.nearByBtn, R.id.augmentedRealityBtn}) {
            // Each button sends its own view id along with this fragment, so a single handler
            // tells the actions apart.
            view.findViewById(id).setOnClickListener(v -> TripQueries.onGuideMenuClick(v.getId(), this));
        }
        int destinationId = requireArguments().getInt(ARG_DESTINATION_ID, -1);
        view.findViewById(R.id.guide_trip_button).setOnClickListener(v -> TripQueries.showTripDialog(destinationId, this));
        view.findViewById(R.id.guide_list_button).setOnClickListener(v -> EventBus.execute(new ActionHandler(16, requireActivity())));
        load(view, requireArguments().getString(ARG_GUIDE_SKU, ""), destinationId);
        // the guide's content downloaded (or the trip synced): its places are read again
        sync.TripManager.get(requireContext()).getUpdates().observe(this, update -> showPlaces(view, null));
        return view;
    }

    /** Reads the guide's name and places, and asks for the weather at the destination. */
    void load(View view, String sku, int destinationId) {
        Context context = requireContext().getApplicationContext();
        // The place list is requested at once and does not wait for the title and weather.
        showPlaces(view, null);
        EventBus.executeInBackground(() -> {
            SqlDatabase db = SqlDatabase.getInstance(context);
            // Falls back to the SKU when no guide row matches or the row's name is null.
            String name = sku;
            try (Cursor cursor = db.rawQuery("select ZGUIDE.ZNAME from ZGUIDE where ZGUIDE.ZSKU=? limit 1", new String[]{sku})) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    name = cursor.getString(0);
                }
            }
            String weather = null;
            try (Cursor cursor = db.rawQuery("select ZLATITUDE, ZLONGITUDE from ZTI_DESTINATION where ZID=? limit 1",
                    new String[]{String.valueOf(destinationId)})) {
                // Weather is requested only when the destination row exists; otherwise the weather
                // line is set to null, which leaves the text empty.
                if (cursor != null && cursor.moveToFirst()) {
                    weather = weatherText(GuideUtils.buildWeatherRequest(new WeatherArgs(WeatherType.CURRENT_CONDITIONS,
                            AppSettings.getLanguageCode(context), new WeatherLocation(cursor.getDouble(0), cursor.getDouble(1)))), context);
                }
            }
            // Copied into effectively final locals so the main-thread lambda can capture them.
            String title = name;
            String weatherLine = weather;
            EventBus.runOnMain(() -> {
                if (!isAdded()) {
                    return;
                }
                ((TextView) view.findViewById(R.id.guide_title)).setText(title);
                ((TextView) view.findViewById(R.id.guide_weather)).setText(weatherLine);
            });
        });
    }

    /** Lists the selected guide's places in the sortKey order (null: by name; "distance": nearest first). */
    void showPlaces(View view, String sortKey) {
        Context context = requireContext().getApplicationContext();
        EventBus.executeInBackground(() -> {
            ArrayList<Integer> ids = new ArrayList<>();
            List<String> names = new ArrayList<>();
            readPlaces(sortKey, SqlDatabase.getInstance(context), ids, names);
            EventBus.runOnMain(() -> {
                if (!isAdded()) {
                    return;
                }
                ListView places = view.findViewById(R.id.guide_places);
                places.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, names));
                // The click uses the same ids list the names were built from, so a row's position
                // indexes its place id.
                places.setOnItemClickListener((parent, row, position, id) -> openPlace(ids, ids.get(position)));
            });
        });
    }

    /** The ids and names of the selected guide's places (AppUtils.getPoiCursor), in the sortKey order. */
    public static void readPlaces(String sortKey, SqlDatabase db, List<Integer> ids, List<String> names) {
        // The sort key is passed through unchanged. A null cursor leaves both lists empty, and ids
        // and names grow together, so they stay aligned.
        try (Cursor cursor = AppUtils.getPoiCursor(-1, false, false, sortKey, null, null, null, false, null, db)) {
            while (cursor != null && cursor.moveToNext()) {
                ids.add(MapAppUtils.getIntColumn("ZA_ZIDMTRIP", cursor));
                names.add(MapAppUtils.getStringColumn("ZA_ZNAME", cursor));
            }
        }
    }

    /** "description, temperature°F" of the weather service's answer, else the app's error text. */
    static String weatherText(FetchResult result, Context context) {
        try {
            // Example: an answer with weather[0].description "light rain" and main.temp 71.6 gives
            // "light rain, 72°F".
            if (result.success) {
                JSONObject json = new JSONObject(result.body);
                return json.getJSONArray("weather").getJSONObject(0).getString("description") + ", "
                        + Math.round(json.getJSONObject("main").getDouble("temp")) + "°F";
            }
        } catch (Exception ignored) {
        }
        // Reached on a failed fetch, or on any exception while parsing, such as a missing field or
        // a body that is not JSON.
        return MapAppUtils.getErrorMessage(context);
    }

    /** Shows the guide's places in the place pager, at the one chosen. */
    void openPlace(ArrayList<Integer> ids, int poiId) {
        PoiPagerFragment pager = PoiPagerFragment.newInstance(ids);
        // commitNow attaches the new pager before showPoi runs on it; each tap replaces the
        // previous pager.
        getChildFragmentManager().beginTransaction().replace(R.id.guide_pager, pager).commitNow();
        pager.showPoi(poiId);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 0 is PackageManager.PERMISSION_GRANTED. An empty result or a denial shows nothing.
        if (requestCode == cameraRequestCode && grantResults.length > 0 && grantResults[0] == 0) {
            DialogHelper.showDialog(cameraRequestCode, this);
        }
    }

    /** OK of the nearby dialog lists the places nearest first; OK of the camera dialog opens the camera. */
    @Override
    public void onPositiveBtnClick(int dialogId, String tag, Object data) {
        if (dialogId == nearByRequestCode) {
            // requireView returns the view built in onCreateView, so the same list is refilled in
            // place.
            showPlaces(requireView(), "distance");
        } else if (dialogId == cameraRequestCode) {
            startActivity(new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA));
        }
    }

    @Override
    public void onNegativeBtnClick(int dialogId, String tag, Object data) {
    }

    @Override
    public void onNeutralBtnClick(int dialogId, String tag, Object data) {
    }
}
