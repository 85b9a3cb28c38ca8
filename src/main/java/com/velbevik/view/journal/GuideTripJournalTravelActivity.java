/*
 * Fills the journal screen from a background read: the main trip's name from VoyageHelper, and one
 * row per distinct journal day. show then puts these on screen if the activity is still alive.
 * Each stored date is reformatted with the app's date formatter when it parses as an ISO date.
 */
package com.velbevik.view.journal;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.acis.guides.R;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import app.actions.ActionHandler;
import app.trip.JournalQueries;
import app.trip.VoyageHelper;
import app.util5.SqlDatabase;
import common.StringUtils;
import tasks.EventBus;

/**
 * The trip journal: the main trip's name and its journal days; the journal or the trip dashboard
 * can be shared from here (ActionHandler kinds 19 and 18).
 */
public class GuideTripJournalTravelActivity extends AppCompatActivity {

    /** Flags the screen is started with: one copy on top of the task. */
    public static int launchFlags = Intent.FLAG_ACTIVITY_SINGLE_TOP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_journal);
        findViewById(R.id.journal_share_button).setOnClickListener(v -> EventBus.execute(new ActionHandler(19, this)));
        findViewById(R.id.journal_dashboard_button).setOnClickListener(v -> EventBus.execute(new ActionHandler(18, this)));
        EventBus.executeInBackground(() -> {
            SqlDatabase db = SqlDatabase.getInstance(getApplicationContext());
            String tripName = VoyageHelper.getTripInfo(false, db).name;
            List<String> days = new ArrayList<>();
            try (Cursor cursor = JournalQueries.queryJournalEntries(db)) {
                while (cursor != null && cursor.moveToNext()) {
                    String day = cursor.getString(cursor.getColumnIndexOrThrow("date_journal"));
                    try {
                        // LocalDate.parse expects the ISO yyyy-MM-dd form. A null or any other
                        // text throws, and the value is then listed unchanged.
                        day = LocalDate.parse(day).format(StringUtils.getDateFormatter(this));
                    } catch (RuntimeException ignored) {
                        // an unreadable date is listed as stored
                    }
                    // Several entries on the same day give one row, kept at the position of the
                    // first entry.
                    if (!days.contains(day)) {
                        days.add(day);
                    }
                }
            } catch (RuntimeException e) {
                // A failed query or a missing date_journal column stops the reading, but the days
                // gathered so far are still shown.
                android.util.Log.w("Journal", "entries: " + e.getMessage());
            }
            EventBus.runOnMain(() -> show(tripName, days));
        });
    }

    private void show(String tripName, List<String> days) {
        // The read can end after the activity has finished; its views are then left alone.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        ((TextView) findViewById(R.id.journal_title)).setText(tripName);
        ListView list = findViewById(R.id.journal_days_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, days));
        // With no days, the list is hidden and journal_empty_text is shown instead.
        list.setEmptyView(findViewById(R.id.journal_empty_text));
    }
}
