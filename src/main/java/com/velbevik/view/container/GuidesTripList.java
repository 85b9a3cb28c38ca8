/*
 * Keeps a ListView of trip names in step with the local database while the activity is started.
 * onCreate starts an account sync. onStart registers a receiver for
 * TripSync.ACTION_VOYAGE_REFRESHED and reloads, and onStop unregisters it. reload reads on a
 * background thread and swaps the trip list and the adapter together on the main thread. A tap
 * updates the tapped trip's voyage state and reloads its guide in the background, then opens the
 * trip screen.
 */
package com.velbevik.view.container;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.velbevik.view.travel.trip.activity.TripActivity;

import java.util.ArrayList;
import java.util.List;

import app.common.AuthHelper;
import app.store.TripSync;
import app.sync.AccountSync;
import app.trip.model.TripInfo;
import app.trip.query.TripQueries;
import app.util.MapAppUtils;
import app.util5.SqlDatabase;
import tasks.EventBus;

/**
 * The launcher's list of the user's trips: current trips, then past ones and those of other roles
 * when the list flags say there are any. The account's trips are synced when the screen is made; the
 * list is read when the screen shows and after each trip sync. A tap makes the trip the main one and
 * opens the trip screen.
 */
public class GuidesTripList implements DefaultLifecycleObserver, AdapterView.OnItemClickListener {

    private final FragmentActivity activity;
    private final ListView list;
    /**
     * Keeps the same order and size as the adapter's names and is written only on the main thread,
     * so a tapped position indexes the matching trip.
     */
    private final List<TripInfo> trips = new ArrayList<>();
    private final BroadcastReceiver refreshed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reload();
        }
    };

    public GuidesTripList(FragmentActivity activity, ListView list) {
        this.activity = activity;
        this.list = list;
        list.setOnItemClickListener(this);
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        AccountSync.update(AuthHelper.getInstance(activity), activity);
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        IntentFilter filter = new IntentFilter(TripSync.ACTION_VOYAGE_REFRESHED);
        // From API 33, a receiver registered at run time must state whether it is exported; older
        // releases use the two-argument form.
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(refreshed, filter, 4 /* Context.RECEIVER_NOT_EXPORTED */);
        } else {
            activity.registerReceiver(refreshed, filter);
        }
        reload();
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        // Pairs with onStart: each start registers the receiver once, so each stop must remove it.
        activity.unregisterReceiver(refreshed);
    }

    /** Reads the trips again and shows their names. */
    public void reload() {
        EventBus.executeInBackground(() -> {
            SqlDatabase db = SqlDatabase.getInstance(activity.getApplicationContext());
            boolean past = false;
            boolean others = false;
            try (Cursor flags = TripQueries.queryTripListFlags(db)) {
                // A null or empty flags cursor leaves both flags false, so only current trips are
                // listed. A flag counts as set when its column holds any non-null value.
                if (flags != null && flags.moveToFirst()) {
                    past = !flags.isNull(flags.getColumnIndex("ZPASTRIP"));
                    others = !flags.isNull(flags.getColumnIndex("ZHASMYTRAVELERS"));
                }
            }
            List<TripInfo> rows = new ArrayList<>();
            // Rows are appended in a fixed order: current trips, then past trips, then trips of
            // other roles.
            read(TripQueries.queryActiveTripRoles(true, db), rows);
            if (past) {
                read(TripQueries.queryActiveTripRoles(false, db), rows);
            }
            if (others) {
                read(TripQueries.queryOtherTripRoles(false, db), rows);
            }
            List<String> names = new ArrayList<>();
            for (TripInfo row : rows) {
                // A trip without a name still gets an empty row, so names and rows keep the same
                // positions.
                names.add(row.name == null ? "" : row.name);
            }
            EventBus.runOnMain(() -> {
                // The background read can finish after the activity is gone; its views are then
                // left alone.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                trips.clear();
                trips.addAll(rows);
                list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, names));
            });
        });
    }

    private void read(Cursor cursor, List<TripInfo> rows) {
        // Try-with-resources accepts a null resource and skips closing it, and the loop's null
        // check then reads nothing.
        try (Cursor c = cursor) {
            while (c != null && c.moveToNext()) {
                TripInfo row = TripQueries.buildTripInfo(c, activity);
                row.name = MapAppUtils.getStringColumn("ZVOYAGE_ZNAME", c);
                row.firstGuideSku = MapAppUtils.getStringColumn("ZFIRST_PRODUCT_SKU", c);
                rows.add(row);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TripInfo trip = trips.get(position);
        EventBus.executeInBackground(() -> {
            SqlDatabase db = SqlDatabase.getInstance(activity.getApplicationContext());
            // The state update and the guide reload both finish before TripActivity.openTrip is
            // posted, so the trip screen opens on the updated data.
            TripQueries.updateVoyageState(trip.voyageId, TripQueries.getRoleForVoyage(trip.voyageId, db), db);
            TripQueries.reloadVoyage(trip.firstGuideSku, db);
            EventBus.runOnMain(() -> TripActivity.openTrip(false, activity));
        });
    }
}
