package com.velbevik.view.travel.trip.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.acis.guides.R;

import java.util.ArrayList;
import java.util.List;

import app.actions.ActionHandler;
import app.trip.DestinationRecord;
import app.trip.DestinationStore;
import app.trip.VoyageHelper;
import app.util5.SqlDatabase;
import tasks.EventBus;

/** The trip screen: the main trip's name and its guide destinations. */
public class TripActivity extends AppCompatActivity implements pickers.ItemPickerDialog.Listener, map.ExploreMapHost,
        menus.MenuHost {

    /** Extra of a launch intent: a trips.DeepLinkMessage to open in the trip screen. */
    public static final String EXTRA_DEEP_LINK = "trip_deep_link";
    /** Extras of a launch intent: items to pick from (an ArrayList) and the one selected first. */
    public static final String EXTRA_PICKER_ITEMS = "trip_picker_items";
    public static final String EXTRA_PICKER_INDEX = "trip_picker_index";

    /** The trip shown (the main trip), as last read by reload(). */
    public VoyageHelper.TripSummary currentTrip;

    /** Opens the trip screen; with finishCaller the calling screen is closed behind it. */
    public static void openTrip(boolean finishCaller, FragmentActivity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Intent intent = new Intent(activity, TripActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        if (finishCaller) {
            activity.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip);
        findViewById(R.id.trip_journal_button).setOnClickListener(v -> EventBus.execute(new ActionHandler(9, this)));
        findViewById(R.id.trip_about_button).setOnClickListener(v -> EventBus.execute(new ActionHandler(2, this)));
        findViewById(R.id.trip_edit_button).setOnClickListener(v ->
                com.velbevik.view.travel.segment.TripCreateFragment.open(this, android.R.id.content, false));
        ((ListView) findViewById(R.id.trip_destinations_list)).setOnItemClickListener((parent, view, position, id) ->
                com.velbevik.view.guide.GuideActivity.openDestination(DestinationStore.getDestinations().get(position), this));
        app.util2.GuideUtils.bindMenu(menuitems.MenuEntry.ofMainTrip(this), new app.holder.Delegate(this, 0), findViewById(R.id.trip_menu_bar));
        reload();
        // The edit screen closed (saved or deleted): show the trip as it is now.
        getSupportFragmentManager().addOnBackStackChangedListener(this::reload);
        deliverIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        deliverIntent(intent);
    }

    /** Hands a deep link or items to pick, carried by the intent, to the trip-message delegate. */
    private void deliverIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        app.holder.Delegate messages = new app.holder.Delegate(this, 0);
        Object link = intent.getSerializableExtra(EXTRA_DEEP_LINK);
        if (link instanceof trips.DeepLinkMessage) {
            intent.removeExtra(EXTRA_DEEP_LINK);
            messages.onMessage((trips.DeepLinkMessage) link);
        }
        Object items = intent.getSerializableExtra(EXTRA_PICKER_ITEMS);
        if (items instanceof ArrayList) {
            intent.removeExtra(EXTRA_PICKER_ITEMS);
            messages.onItemsReceived(intent.getIntExtra(EXTRA_PICKER_INDEX, 0), (ArrayList<?>) items);
        }
    }

    /** A picked item: a deep link is opened in the trip screen. */
    @Override
    public void onItemPicked(int index, Object item) {
        if (item instanceof trips.DeepLinkMessage) {
            app.holder.DeepLinkHandler.handle(false, (trips.DeepLinkMessage) item, this);
        }
    }

    @Override
    public void openExploreMap() {
        map.ExploreMapActivity.open(this);
    }

    /** Reads the main trip again and shows it. */
    public void reload() {
        EventBus.executeInBackground(() -> {
            SqlDatabase db = SqlDatabase.getInstance(getApplicationContext());
            VoyageHelper.TripSummary trip = VoyageHelper.getTripInfo(false, db);
            String name = trip.name;
            DestinationStore.refreshDestinations(db);
            List<String> rows = new ArrayList<>();
            for (DestinationRecord record : DestinationStore.getDestinations()) {
                rows.add(record.guideSku);
            }
            EventBus.runOnMain(() -> {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                currentTrip = trip;
                ((TextView) findViewById(R.id.trip_title)).setText(name);
                ListView list = findViewById(R.id.trip_destinations_list);
                list.setEmptyView(findViewById(R.id.trip_empty_text));
                list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
            });
        });
    }
}
