/*
 * Shows a dialog listing itinerary items passed in its arguments and, when the button is tapped,
 * starts a background task through BackgroundTaskRunner. show packs the list into the arguments,
 * onCreate reads it back into activities, and onViewCreated binds one plain one-line row per item
 * and wires the button. Because the list travels in the arguments, a dialog that the fragment
 * manager recreates gets the same items again.
 */
package sync;

import android.location.Geocoder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.acis.guides.R;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.holder.Delegate;
import app.util5.SqlDatabase;
import itinerary.ItineraryItem;
import tasks.BackgroundTaskRunner;

/** Lists chosen activities (argument "activities") and adds them to the main trip's itinerary. */
public class ActivitiesSyncDialog extends DialogFragment {

    /**
     * Key under which show stores the list and onCreate reads it back.
     */
    public static final String ARG_ACTIVITIES = "activities";
    public static final String TAG = "activities_sync";

    /**
     * Starts empty so the adapter shows no rows when the arguments hold no list.
     */
    public List<ItineraryItem> activities = new ArrayList<>();
    public Geocoder geocoder;
    public View listView;

    public static void show(ArrayList<ItineraryItem> activities, FragmentManager fragmentManager) {
        ActivitiesSyncDialog dialog = new ActivitiesSyncDialog();
        Bundle args = new Bundle();
        // The parameter is an ArrayList so that it can go into the bundle as a Serializable.
        args.putSerializable(ARG_ACTIVITIES, activities);
        dialog.setArguments(args);
        dialog.show(fragmentManager, TAG);
    }

    /** The app database (the main trip the activities are added to). */
    public SqlDatabase getDataSource() {
        return SqlDatabase.getInstance(requireContext().getApplicationContext());
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing arguments bundle, or a value that is not a List, leaves the empty default. The
        // unchecked cast does not check the elements.
        Object items = getArguments() == null ? null : getArguments().getSerializable(ARG_ACTIVITIES);
        if (items instanceof List) {
            activities = (List<ItineraryItem>) items;
        }
        geocoder = new Geocoder(requireContext().getApplicationContext(), Locale.getDefault());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_activities_sync, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        StickyListHeadersRecyclerGridView list = view.findViewById(R.id.activities_sync_list);
        listView = list;
        list.setLayoutManager(new LinearLayoutManager(view.getContext()));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // The platform simple_list_item_1 row is a single TextView, which is what
                // onBindViewHolder casts itemView to.
                View row = LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_1, parent, false);
                // An empty anonymous subclass is used because RecyclerView.ViewHolder is abstract.
                return new RecyclerView.ViewHolder(row) { };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(activities.get(position).toString());
            }

            @Override
            public int getItemCount() {
                // Read live from activities; nothing here notifies the adapter if that list
                // changes after binding.
                return activities.size();
            }
        });
        // Each tap starts a new Delegate run. BackgroundTaskRunner.execute returns without running
        // it when the task's canRun check refuses.
        view.findViewById(R.id.activities_sync_button)
                .setOnClickListener(v -> BackgroundTaskRunner.execute(new Delegate(this, 18)));
    }
}
