/*
 * Lists the guides recorded in the local destinations table, one row per guide SKU. A background
 * thread reads them and hands them to the list on the main thread. The rows are kept in guides in
 * the same order as the shown names, so a tapped position indexes straight into them. A tap opens
 * that row's destination on a background thread, then opens the guide screen on the main thread
 * and closes this list. The options menu offers the map view of the same guides.
 */
package com.velbevik.view.browse.list.guide;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.acis.guides.R;

import java.util.ArrayList;
import java.util.List;

import app.content.ContentType;
import app.trip.DestinationOpener;
import app.util5.SqlDatabase;
import tasks.EventBus;

/** The guides of the user's trips; a tap opens that guide's destination. */
public class GuideBrowserListActivity extends AppCompatActivity {

    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_CONTENT_TYPE = "content_type";

    /**
     * Rows as read by the query: SKU, display name, voyage id and destination id, the last two as
     * decimal strings. It is only read and replaced on the main thread.
     */
    private final List<String[]> guides = new ArrayList<>();

    /** Opens the list of the given content for the user. */
    public static void openList(int userId, ContentType contentType, FragmentActivity activity) {
        // Nothing starts for a missing or finishing activity. contentType must not be null,
        // because its name() is what travels in the intent.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Intent intent = new Intent(activity, GuideBrowserListActivity.class);
        intent.putExtra(EXTRA_USER_ID, userId);
        intent.putExtra(EXTRA_CONTENT_TYPE, contentType.name());
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_browser_list);
        ListView list = findViewById(R.id.guide_list);
        // The empty view shows until an adapter with rows is set, so it also covers the time the
        // query runs.
        list.setEmptyView(findViewById(R.id.guide_list_empty));
        list.setOnItemClickListener((parent, view, position, id) -> {
            String[] guide = guides.get(position);
            EventBus.executeInBackground(() -> {
                // Passes the SKU and the two ids parsed back from the strings stored at load time,
                // e.g. "12" becomes 12.
                DestinationOpener.openDestination(guide[0], Integer.parseInt(guide[2]), Integer.parseInt(guide[3]), -1, true,
                        SqlDatabase.getInstance(getApplicationContext()));
                // Screen work goes back to the main thread, and finish() keeps the list from
                // staying under the guide screen.
                EventBus.runOnMain(() -> {
                    com.velbevik.view.guide.GuideActivity.open(this);
                    finish();
                });
            });
        });
        EventBus.executeInBackground(() -> {
            List<String[]> rows = new ArrayList<>();
            SqlDatabase db = SqlDatabase.getInstance(getApplicationContext());
            // Grouping by SKU gives one row per guide. The name falls back to the SKU when it is
            // null, and rowid order keeps rows in insert order.
            try (Cursor cursor = db.rawQuery("select ZTI_DESTINATION.ZGUIDESKU, coalesce(ZTI_DESTINATION.ZGUIDENAME, ZTI_DESTINATION.ZGUIDESKU), "
                    + "ZTI_DESTINATION.ZVOYAGEID, ZTI_DESTINATION.ZID from ZTI_DESTINATION where ZTI_DESTINATION.ZGUIDEID>0 "
                    + "group by ZTI_DESTINATION.ZGUIDESKU order by ZTI_DESTINATION.rowid asc", null)) {
                while (cursor != null && cursor.moveToNext()) {
                    rows.add(new String[]{cursor.getString(0), cursor.getString(1), String.valueOf(cursor.getInt(2)),
                            String.valueOf(cursor.getInt(3))});
                }
            } catch (RuntimeException e) {
                // A failing query is logged, and the rows read before the failure are still shown.
                android.util.Log.w("GuideBrowserList", "guides: " + e.getMessage());
            }
            EventBus.runOnMain(() -> {
                // The activity may have closed while the query ran; then nothing is touched.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // Replacing guides and the adapter from the same rows keeps positions in both
                // aligned.
                guides.clear();
                guides.addAll(rows);
                List<String> names = new ArrayList<>();
                for (String[] row : rows) {
                    names.add(row[1]);
                }
                list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
            });
        });
    }

    /** The map action: the same guides on the guide map pager. */
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // Always shown as an action rather than in the overflow; returning true makes the menu
        // display.
        menu.add(0, R.id.guide_browser_map, 0, R.string.Map).setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        if (item.getItemId() == R.id.guide_browser_map) {
            // Opens the map without extras; the map runs its own query for the guides.
            startActivity(new Intent(this, com.velbevik.view.browse.map.BaseGuideBrowserMapActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
