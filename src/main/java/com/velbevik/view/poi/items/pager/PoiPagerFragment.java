/*
 * Shows one place of an id list at a time. select moves to an index, starts that place's task and
 * looks its name up in ZPOI. position is the shared cursor into poiIds: Previous moves it
 * directly, while Next and the action buttons hand the id, its index and an action code to
 * TripQueries. The ids come from the fragment's arguments, as set by newInstance.
 */
package com.velbevik.view.poi.items.pager;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.acis.guides.R;

import java.util.ArrayList;

import app.trip.data.TripQueries;
import app.util5.SqlDatabase;
import screens.SimpleViews;

/** Pages through a list of places (ZPOI ids), one at a time, with favourite / details actions. */
public class PoiPagerFragment extends Fragment {

    public static final String KEY_POI_IDS = "poi_ids";

    private final ArrayList<Integer> poiIds = new ArrayList<>();
    private int position;
    private TextView nameView;

    public static PoiPagerFragment newInstance(ArrayList<Integer> poiIds) {
        PoiPagerFragment fragment = new PoiPagerFragment();
        Bundle args = new Bundle();
        args.putIntegerArrayList(KEY_POI_IDS, poiIds);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null && getArguments().getIntegerArrayList(KEY_POI_IDS) != null) {
            // Cleared first so that a recreated view does not append the ids a second time.
            poiIds.clear();
            poiIds.addAll(getArguments().getIntegerArrayList(KEY_POI_IDS));
        }
        LinearLayout column = SimpleViews.column(requireContext());
        nameView = SimpleViews.title(column, "");
        // select ignores an index out of range, so Previous on the first place does nothing.
        SimpleViews.button(column, getString(R.string.Previous), v -> select(position - 1));
        SimpleViews.button(column, getString(R.string.Next), v -> {
            // With ids [12, 40, 7] and position 2, position + 1 is 3, which is not below the size,
            // so nothing runs.
            if (position + 1 < poiIds.size()) {
                TripQueries.runPoiPagerAction(poiIds.get(position + 1), position + 1, 1, this, requireActivity());
            }
        });
        SimpleViews.button(column, getString(R.string.Favorite), v -> act(0));
        SimpleViews.button(column, getString(R.string.Details), v -> act(2));
        // Every new view starts on the first place, whatever position held before.
        select(0);
        return column;
    }

    /** Moves to the place when it is in the list. */
    public void showPoi(int poiId) {
        // An id not in the list gives -1 and is ignored.
        int index = poiIds.indexOf(poiId);
        if (index >= 0) {
            select(index);
        }
    }

    void select(int index) {
        // An empty list or an out-of-range index leaves position and the shown name as they were.
        if (poiIds.isEmpty() || index < 0 || index >= poiIds.size()) {
            return;
        }
        position = index;
        TripQueries.startPoiTask(poiIds.get(index), requireContext());
        try (Cursor cursor = SqlDatabase.getInstance(requireContext()).rawQuery(
                "select ZPOI.ZNAME from ZPOI where ZPOI.ZIDMTRIP=? limit 1",
                new String[]{String.valueOf(poiIds.get(index))})) {
            // When no row matches, the name shows empty.
            nameView.setText(cursor != null && cursor.moveToFirst() ? cursor.getString(0) : "");
        }
    }

    void act(int action) {
        // With no ids there is no current place, so no action is sent.
        if (!poiIds.isEmpty()) {
            TripQueries.runPoiPagerAction(poiIds.get(position), position, action, this, requireActivity());
        }
    }
}
