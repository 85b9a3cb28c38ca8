package map;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.acis.guides.R;
import com.velbevik.view.travel.destination.map.TripCruiseExplorerMapActivity;

import org.mapsforge.android.maps.MapView;
import org.mapsforge.core.model.MapPosition;

import app.geo.GeoPoint;
import app.holder.Delegate;
import app.region.BoundingBox;
import app.region.MapPoint;
import app.trip.DestinationOpener;
import app.trip.model.TripInfo;
import app.trip.query.TripQueries;
import app.util5.SqlDatabase;
import tasks.EventBus;
import types.MAP_INITIALIZE;

/**
 * The explore map: the map centred where its arguments (createMapArguments) say, with the marker
 * and the bubble of the place at its centre.
 */
public class ExploreMapActivity extends AppCompatActivity {

    public MapView mapView;
    /** The map's projection (geo point to screen), as the bubbles and markers use it. */
    public Delegate projection;

    /**
     * Opens the main trip's map: the cruise explorer for a cruise with its itinerary map
     * (TripInfo.hasLordaDex), otherwise the explore map centred on the main destination.
     */
    public static void open(FragmentActivity activity) {
        Context context = activity.getApplicationContext();
        EventBus.executeInBackground(() -> {
            SqlDatabase db = SqlDatabase.getInstance(context);
            TripInfo trip = null;
            try (Cursor cursor = TripQueries.queryTripRoles(db)) {
                if (cursor != null && cursor.moveToFirst()) {
                    trip = TripQueries.buildTripInfo(cursor, context);
                }
            }
            Intent intent = new Intent(activity, TripCruiseExplorerMapActivity.class);
            if (trip == null || !trip.hasLordaDex) {
                BoundingBox box = BoundingBox.findCurrent(db);
                GeoPoint centre = box == null ? null : box.getCenter();
                if (centre == null) {
                    return;
                }
                intent = new Intent(activity, ExploreMapActivity.class)
                        .putExtras(app.trip.data.TripQueries.createMapArguments(centre.latitude, centre.longitude, box.minZoom,
                                MAP_INITIALIZE.CENTER_ON_POSITION))
                        .putExtra(Intent.EXTRA_TITLE, DestinationOpener.getTripTitle(db));
            }
            Intent start = intent;
            EventBus.runOnMain(() -> activity.startActivity(start));
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getIntent().getExtras();
        MapPoint centre = new MapPoint(args.getDouble("center_latitude_key"), args.getDouble("center_longitude_key"));
        centre.title = args.getString(Intent.EXTRA_TITLE);
        centre.label = "1";
        centre.backgroundColor = ContextCompat.getColor(this, R.color.map_unselected_color);
        mapView = new MapView(this);
        projection = new Delegate(mapView, 0);
        centreOn(mapView, centre, args.getInt("com.velbevik.osm.views.zoom"));
        FrameLayout layer = new FrameLayout(this);
        layer.addView(mapView);
        setContentView(layer);
        whenLaidOut(mapView, () -> {
            ImageView marker = addMarker(layer, projection, centre, TripQueries.createTextMarkerBitmap(centre.title, null, 0f, this), 0);
            addMarker(layer, projection, centre, TripQueries.renderBubbleBitmap(centre, projection, R.layout.map_view_subject_balloon,
                    null, this), marker.getDrawable() == null ? 0 : marker.getDrawable().getIntrinsicHeight());
        });
    }

    /** Centres the map on the point at the zoom level. */
    public static void centreOn(MapView mapView, MapPoint point, int zoom) {
        mapView.getMapViewPosition().setMapPosition(new MapPosition(
                new org.mapsforge.core.model.GeoPoint(point.latitude, point.longitude), (byte) zoom));
    }

    /** Runs the step once the map has its size (the projection needs it). */
    public static void whenLaidOut(View mapView, Runnable step) {
        if (mapView.getWidth() > 0) {
            mapView.post(step);
            return;
        }
        mapView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                if (r > l && b > t) {
                    v.removeOnLayoutChangeListener(this);
                    v.post(step);
                }
            }
        });
    }

    /** Puts the drawable over the map, its bottom centre on the point, raised by lift pixels. */
    public static ImageView addMarker(FrameLayout layer, Delegate projection, MapPoint point, Drawable drawable, int lift) {
        ImageView view = new ImageView(layer.getContext());
        view.setImageDrawable(drawable);
        layer.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        Point at = projection.mapToScreen(point, new Point());
        if (drawable != null && at != null) {
            view.setX(at.x - drawable.getIntrinsicWidth() / 2f);
            view.setY(at.y - drawable.getIntrinsicHeight() - lift);
        }
        return view;
    }
}
