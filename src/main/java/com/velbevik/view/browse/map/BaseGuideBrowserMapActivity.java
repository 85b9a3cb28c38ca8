/*
 * Shows the guides that have a usable position as markers on a map, with a pager holding one page
 * per place. loadPlaces reads them on a background thread and hands them to showPlaces on the main
 * thread. showPlaces fills the pager, then, once the map has its size, zooms to fit the places and
 * adds a marker per place. Tapping a marker runs choosePlace, which moves the pager and puts a
 * bubble over the marker; a swipe goes through pageChangeCallback to onPageSwiped, which
 * subclasses override. places is the shared index: page i, marker i and places.get(i) are the same
 * place.
 */
package com.velbevik.view.browse.map;

import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.acis.guides.R;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKBoundingBox;

import org.mapsforge.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;

import app.dispatch.MultiTypeDelegate;
import app.holder.Delegate;
import app.region.BoundingBox;
import app.region.MapPoint;
import app.trip.query.TripQueries;
import app.util5.SqlDatabase;
import map.ExploreMapActivity;
import tasks.EventBus;

/**
 * A map with a pager of the places shown on it. The pager can be moved from code (selectPage of
 * MultiTypeDelegate raises pageChangedByCode first) or by the user; only a user's swipe counts as
 * a choice of place.
 */
public class BaseGuideBrowserMapActivity extends AppCompatActivity {

    public ViewPager2 pager;
    /** Raised by selectPage when code moves the pager; the user's next swipe clears it. */
    public boolean pageChangedByCode;
    /** Position last chosen by the user's swipe, -1 before any. */
    public int swipedPage = -1;
    /** The places shown, one page each: the guides of the user's trips, at their destination. */
    public final List<MapPoint> places = new ArrayList<>();
    public MapView mapView;
    /**
     * Converts map points to screen pixels for inMiddle, and places markers and bubbles through
     * addMarker.
     */
    public Delegate projection;
    /** The bubble of the place chosen on the map. */
    public ImageView bubble;

    /** A user's swipe: selectPage takes this callback off the pager while it moves it, so a move by code never comes here. */
    public final ViewPager2.OnPageChangeCallback pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            pageChangedByCode = false;
            swipedPage = position;
            onPageSwiped(position);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_browser_map);
        pager = findViewById(R.id.guide_browser_pager);
        // The callback is registered before the adapter is set, while places is still empty.
        pager.registerOnPageChangeCallback(pageChangeCallback);
        pager.setAdapter(new PlaceAdapter());
        mapView = findViewById(R.id.guide_browser_map);
        projection = new Delegate(mapView, 0);
        // The database handle is fetched on the main thread; only the query runs in the
        // background.
        SqlDatabase db = SqlDatabase.getInstance(getApplicationContext());
        EventBus.executeInBackground(() -> {
            List<MapPoint> rows = loadPlaces(db);
            EventBus.runOnMain(() -> showPlaces(rows));
        });
    }

    /** The guides of the user's trips (as the guide list shows them), at their destination; those without a position are left out. */
    static List<MapPoint> loadPlaces(SqlDatabase db) {
        List<MapPoint> rows = new ArrayList<>();
        // Uses the same filter, grouping and order as the guide list's query, so pages follow the
        // list's order, less the rows dropped below.
        try (Cursor cursor = db.rawQuery("select coalesce(ZGUIDENAME, ZGUIDESKU), ZLATITUDE, ZLONGITUDE from ZTI_DESTINATION "
                + "where ZGUIDEID>0 group by ZGUIDESKU order by rowid asc", null)) {
            while (cursor != null && cursor.moveToNext()) {
                MapPoint place = new MapPoint(cursor.getDouble(1), cursor.getDouble(2));
                place.title = cursor.getString(0);
                // Rows whose coordinates AppHelper.isValidCoordinate rejects get no page and no
                // marker.
                if (app.util4.AppHelper.isValidCoordinate(place.latitude, place.longitude)) {
                    rows.add(place);
                }
            }
        }
        return rows;
    }

    /**
     * Fills the pager and puts a marker on the map for each place, the map fitting them all in its
     * middle half (BoundingBox.boundsOfList); a tapped marker chooses its place.
     */
    void showPlaces(List<MapPoint> rows) {
        // With no places, the map and pager stay empty and no zoom is tried. places is appended
        // to, not replaced.
        if (isFinishing() || isDestroyed() || rows.isEmpty()) {
            return;
        }
        places.addAll(rows);
        // The adapter reads places directly, so it must be told that the list grew.
        pager.getAdapter().notifyDataSetChanged();
        ArrayList<SKCoordinate> points = new ArrayList<>();
        for (MapPoint place : rows) {
            points.add(new SKCoordinate(place.latitude, place.longitude));
        }
        SKBoundingBox box = BoundingBox.boundsOfList(points);
        // The centre is the midpoint of the box's corners, e.g. a top-left latitude of 60 and a
        // bottom-right of 58 give 59.
        MapPoint centre = new MapPoint((box.getTopLeft().getLatitude() + box.getBottomRight().getLatitude()) / 2,
                (box.getTopLeft().getLongitude() + box.getBottomRight().getLongitude()) / 2);
        FrameLayout layer = findViewById(R.id.guide_browser_layer);
        // inMiddle measures against the map's width and height, which are zero until the view is
        // laid out.
        ExploreMapActivity.whenLaidOut(mapView, () -> {
            int zoom = 19;
            // Zooms out one step at a time, starting at 18 because of the pre-decrement. It stops
            // once both corners of the box fall in the middle half, or after zoom 0 has been
            // tried. E.g. if the box first fits at 12, the map is centred at 18, 17, ... 12 and
            // the loop stops.
            do {
                ExploreMapActivity.centreOn(mapView, centre, --zoom);
            } while (zoom > 0 && !(inMiddle(box.getTopLeft()) && inMiddle(box.getBottomRight())));
            for (int i = 0; i < places.size(); i++) {
                // A copy per loop turn, so each marker's listener keeps its own page index.
                int page = i;
                MapPoint place = places.get(i);
                // Marker i stands for page i. The marker's height is handed to choosePlace as the
                // last addMarker argument for the bubble, where markers themselves pass 0.
                ExploreMapActivity.addMarker(layer, projection, place, TripQueries.createTextMarkerBitmap(place.title, null, 0f, this), 0)
                        .setOnClickListener(v -> choosePlace(page, layer, v.getHeight()));
            }
        });
    }

    /** True when the point shows in the middle half of the map (a quarter of its size from each edge). */
    boolean inMiddle(SKCoordinate point) {
        Point at = projection.mapToScreen(new MapPoint(point.getLatitude(), point.getLongitude()), new Point());
        // Uses integer pixels: on a 1000 px wide map, x must be within 250 of 500, so 250..750
        // passes and 760 fails. The same rule applies to the height.
        return Math.abs(at.x - mapView.getWidth() / 2) <= mapView.getWidth() / 4
                && Math.abs(at.y - mapView.getHeight() / 2) <= mapView.getHeight() / 4;
    }

    /** The place chosen on the map: its page shows, its bubble over its marker. */
    void choosePlace(int page, FrameLayout layer, int markerHeight) {
        // The pager moves first. Any earlier bubble is then removed, so at most one bubble is on
        // the layer; on the first choice bubble is still null and nothing is removed.
        new MultiTypeDelegate(this, 0).selectPage(page);
        layer.removeView(bubble);
        MapPoint place = places.get(page);
        bubble = ExploreMapActivity.addMarker(layer, projection, place,
                TripQueries.renderBubbleBitmap(place, projection, R.layout.map_view_poi_balloon, null, this), markerHeight);
    }

    /** The user swiped to the page: subclasses centre the map on its place. */
    protected void onPageSwiped(int position) {
        // By default the title shows the 1-based page number, e.g. page 0 shows 1.
        setTitle(String.valueOf(position + 1));
    }

    /** A page of a map pager: one text filling the page. */
    public static RecyclerView.ViewHolder pageHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        // ViewPager2 requires pages that fill it, so the row layout's size is overridden to match
        // the parent both ways.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    /** One page a place: its name. */
    final class PlaceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return pageHolder(parent);
        }

        /**
         * The cast holds because the root of simple_list_item_1 is a TextView.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(places.get(position).title);
        }

        @Override
        public int getItemCount() {
            // The count is zero until showPlaces adds the loaded places.
            return places.size();
        }
    }
}
