/*
 * Loads every place of the guide on a background thread, then fills a plain text list with the
 * place names and keeps their ids in a parallel list. Typing in the search field narrows the rows
 * through the adapter's own filter. A tap maps the row's name back to its id and opens the place's
 * detail sheet. show touches views, so it runs on the main thread and only after both lists are
 * filled.
 */
package com.velbevik.view.more.search;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;

import com.velbevik.view.BaseActivity;
import com.velbevik.view.guide.GuideActivityFragment;

import java.util.ArrayList;
import java.util.List;

import app.util5.SqlDatabase;
import poidetail.PoiDetailFragment;
import screens.SimpleViews;
import tasks.EventBus;

/** Search among the guide's places: those with a word that starts with the typed text are listed; a tap opens the place. */
public class MoreSearchPoiListActivity extends BaseActivity {

    public static final int SEARCH_REQUEST_CODE = 4501;

    public SearchView search;
    public ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout column = SimpleViews.column(this);
        search = new SearchView(this);
        search.setIconifiedByDefault(false);
        column.addView(search);
        list = new ListView(this);
        column.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(column);
        SqlDatabase db = SqlDatabase.getInstance(getApplicationContext());
        EventBus.executeInBackground(() -> {
            List<Integer> ids = new ArrayList<>();
            List<String> names = new ArrayList<>();
            // readPlaces fills ids and names together, and show relies on names.get(i) belonging
            // to ids.get(i).
            GuideActivityFragment.readPlaces(null, db, ids, names);
            // Views may only be changed on the main thread, so the filled lists are handed back
            // there.
            EventBus.runOnMain(() -> show(ids, names));
        });
    }

    void show(List<Integer> ids, List<String> names) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names);
        list.setAdapter(adapter);
        // The row's text is looked up in the full names list, so the right id is found even while
        // the filter shows fewer rows; with two places of the same name, both rows open the first
        // one's id.
        list.setOnItemClickListener((parent, row, position, id) ->
                PoiDetailFragment.show(ids.get(names.indexOf(adapter.getItem(position))), getSupportFragmentManager()));
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                // Returning false leaves a submit to the SearchView's default handling, since the
                // list is already filtered while typing.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                adapter.getFilter().filter(text);
                return true;
            }
        });
    }
}
