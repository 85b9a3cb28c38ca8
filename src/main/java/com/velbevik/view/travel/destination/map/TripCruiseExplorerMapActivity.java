/*
 * Shows the main trip's cruise both as map markers and as a pager with one page per stop. Stops
 * are read from the database on a background thread and posted into cruiseState, whose observers
 * draw the markers and pass the state to MapPagerObserver. selectedStop is the single shared
 * choice: a page swipe and a marker tap both set it, and a MapPagerObserver reacts to it. Stop
 * indexes count every stop, including those without a place, so a marker's index matches the
 * stop's position in the list.
 */
package com.velbevik.view.travel.destination.map;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.acis.guides.R;

import org.mapsforge.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import app.holder.Delegate;
import app.region.MapPoint;
import app.trip.query.TripQueries;
import app.util5.SqlDatabase;
import cruise.CruiseMapState;
import holders.ActivityHolder;
import lordadex.MapPagerObserver;
import map.ExploreMapActivity;

/**
 * The cruise of the main trip, one page a stop (a day of the cruise at a destination). The pager
 * follows the selected stop; the list follows the cruise's stops.
 */
public class TripCruiseExplorerMapActivity extends AppCompatActivity {
    public ViewPager2 viewPager;
    public ActivityHolder pagerHelper;
    public StopAdapter adapter;
    public final MutableLiveData<Integer> selectedStop = new MutableLiveData<>();
    public final MutableLiveData<CruiseMapState> cruiseState = new MutableLiveData<>();
    /**
     * Puts the page the user lands on into selectedStop, the same value a marker tap sets.
     */
    public final ViewPager2.OnPageChangeCallback pageCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            selectedStop.setValue(position);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cruise_explorer_map);
        viewPager = findViewById(R.id.cruise_pager);
        adapter = new StopAdapter();
        viewPager.setAdapter(adapter);
        pagerHelper = new ActivityHolder(viewPager);
        pagerHelper.owner = this;
        // The two MapPagerObserver kinds react, one to a new selected stop and one to a new cruise
        // state.
        selectedStop.observe(this, new MapPagerObserver(this, 0));
        cruiseState.observe(this, new MapPagerObserver(this, 1));
        cruiseState.observe(this, state -> showStops(state.items));
        SqlDatabase db = SqlDatabase.getInstance(getApplicationContext());
        // The query runs off the main thread, and postValue hands the result to the observers on
        // the main thread.
        Executors.newSingleThreadExecutor().execute(() -> cruiseState.postValue(new CruiseMapState(loadStops(db))));
    }

    /** The days of the main trip's cruise that have a destination, in order. */
    static List<CruiseMapState.Stop> loadStops(SqlDatabase db) {
        List<CruiseMapState.Stop> stops = new ArrayList<>();
        // The inner join keeps only cruise days that have a destination of the same voyage and
        // day. Grouping by Z_PK leaves one row per cruise day even when several destinations
        // match, and rows come in day order.
        try (Cursor cursor = db.rawQuery("select ZTI_CRUISE.ZDAYNUMBER, ZTI_CRUISE.ZSTARTDATE, ZTI_CRUISE.ZENDDATE, DEST.ZLATITUDE, DEST.ZLONGITUDE,"
                        + " DEST.ZGUIDENAME from ZTI_CRUISE join ZTI_DESTINATION DEST on DEST.ZVOYAGEID = ZTI_CRUISE.ZVOYAGEID"
                        + " and DEST.ZDAYNUMBER = ZTI_CRUISE.ZDAYNUMBER where ZTI_CRUISE.ZVOYAGEID = ? group by ZTI_CRUISE.Z_PK order by ZTI_CRUISE.ZDAYNUMBER",
                new String[]{String.valueOf(TripQueries.getMainVoyageId(db))})) {
            while (cursor != null && cursor.moveToNext()) {
                CruiseMapState.Stop stop = new CruiseMapState.Stop(cursor.getInt(0), cursor.getLong(1), cursor.getLong(2));
                // A destination with no latitude still yields a stop, only without a place, so it
                // gets no marker and an empty name on its page.
                if (!cursor.isNull(3)) {
                    stop.place = new MapPoint(cursor.getDouble(3), cursor.getDouble(4));
                    stop.place.title = cursor.getString(5);
                }
                stops.add(stop);
            }
        }
        return stops;
    }

    /** A marker on the map for each stop: a tapped marker selects its stop. */
    void showStops(List<CruiseMapState.Stop> stops) {
        MapView mapView = findViewById(R.id.cruise_map);
        Delegate projection = new Delegate(mapView, 0);
        FrameLayout layer = findViewById(R.id.cruise_layer);
        // The map is centred on the first stop that has a place; stops without a place are passed
        // over.
        for (CruiseMapState.Stop stop : stops) {
            if (stop.place != null) {
                ExploreMapActivity.centreOn(mapView, stop.place, 6);
                break;
            }
        }
        // Markers are added only once the map view is laid out, and their positions go through the
        // projection built on that view.
        ExploreMapActivity.whenLaidOut(mapView, () -> {
            for (int i = 0; i < stops.size(); i++) {
                // Copied into a per-iteration local, so each marker's listener keeps its own
                // index.
                int position = i;
                CruiseMapState.Stop stop = stops.get(i);
                if (stop.place != null) {
                    // Markers are labelled with the day counted from 1, so a stop with dayNumber 0
                    // shows "1".
                    ExploreMapActivity.addMarker(layer, projection, stop.place,
                            TripQueries.createBigMarkerDrawable(this, 0, String.valueOf(stop.dayNumber + 1)), 0)
                            .setOnClickListener(v -> selectedStop.setValue(position));
                }
            }
        });
    }

    /** One page a stop: its day (counted from 1) and its place's name. */
    public static final class StopAdapter extends ListAdapter<CruiseMapState.Stop, RecyclerView.ViewHolder> {
        StopAdapter() {
            super(new DiffUtil.ItemCallback<CruiseMapState.Stop>() {
                @Override
                public boolean areItemsTheSame(@NonNull CruiseMapState.Stop a, @NonNull CruiseMapState.Stop b) {
                    // Stops are matched by day number and count as unchanged while their start and
                    // end stay the same; the place name is not compared.
                    return a.dayNumber == b.dayNumber;
                }

                @Override
                public boolean areContentsTheSame(@NonNull CruiseMapState.Stop a, @NonNull CruiseMapState.Stop b) {
                    return a.startDate == b.startDate && a.endDate == b.endDate;
                }
            });
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return com.velbevik.view.browse.map.BaseGuideBrowserMapActivity.pageHolder(parent);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The page's item view is used as a TextView, the type pageHolder creates for it.
            CruiseMapState.Stop stop = getItem(position);
            ((TextView) holder.itemView).setText(holder.itemView.getContext().getString(R.string.cruise_day, stop.dayNumber + 1,
                    stop.place == null ? "" : stop.place.title));
        }
    }
}
