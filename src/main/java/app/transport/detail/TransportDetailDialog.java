/*
 * Builds the dialog's views in code: a title, a scrolling text body, optional Edit and document
 * buttons, then tag, flight-extra and traveller sections, with the OK button always kept last. The
 * "mess" argument drives all of it: JSON text is parsed for its name, a flattened field listing
 * from describe, its documents, and the tags, user infos and travellers that are bound through
 * TripQueries, while any other text is shown as it is. Subclasses only supply heading(), which
 * starts the title. The Edit button hands the same JSON text to TripActivity's item form.
 */
package app.transport.detail;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

import app.trip.data.TripQueries;
import com.velbevik.view.travel.segment.transport.AddTransportFragment;
import com.velbevik.view.travel.trip.activity.TripActivity;

/**
 * Full-screen detail of one trip item: its title and the fields of the item JSON passed under
 * "mess" (a plain text message is shown as it is).
 */
public abstract class TransportDetailDialog extends DialogFragment {

    /** The heading of this kind of item. */
    protected abstract String heading();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Converts 16dp to pixels for this screen's density, so it gives 32 px at density 2.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(requireContext());
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        root.addView(title);

        ScrollView scroll = new ScrollView(requireContext());
        TextView body = new TextView(requireContext());
        body.setPadding(0, pad, 0, pad);
        scroll.addView(body);
        // A height of 0 with weight 1 lets the scroll area take the space left between the title
        // and the buttons.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        Button close = new Button(requireContext());
        close.setText(android.R.string.ok);
        // dismissAllowingStateLoss avoids an exception when the dialog is closed after its state
        // has been saved.
        close.setOnClickListener(v -> dismissAllowingStateLoss());
        root.addView(close);
        // Edit appears only for kinds other than flight, and only when TripActivity hosts the
        // dialog, since openItemForm is called on that activity.
        if (!(this instanceof FlightDetailDialog) && getActivity() instanceof TripActivity) {
            // a transport of the trip screen: Edit opens its form (which also deletes it)
            Button edit = new Button(requireContext());
            edit.setText(com.acis.guides.R.string.Edit);
            edit.setOnClickListener(v -> {
                ((TripActivity) requireActivity()).openItemForm(AddTransportFragment.class, AddTransportFragment.ARG_DATA,
                        getArguments().getString("mess"));
                dismissAllowingStateLoss();
            });
            // Inserting at childCount - 1 puts a view just before OK; the document buttons and
            // sections below use the same index, which keeps OK last.
            root.addView(edit, root.getChildCount() - 1);
        }

        // With no arguments or no "mess", the body is empty and the title is just the heading.
        String message = getArguments() == null ? null : getArguments().getString("mess");
        String name = null;
        CharSequence details = message == null ? "" : message;
        try {
            // Only text that starts with '{' after trimming is parsed; if it is not valid JSON,
            // the catch leaves the raw text as the body.
            if (message != null && message.trim().startsWith("{")) {
                JSONObject item = new JSONObject(message);
                // A missing name yields null, so the title falls back to the heading alone.
                name = item.optString("name", null);
                details = describe(item, "");
                JSONArray files = item.optJSONArray("documents");
                // The null check sits in the loop condition, so a missing documents array adds no
                // buttons.
                for (int i = 0; files != null && i < files.length(); i++) {
                    // each document of the item opens its link
                    JSONObject document = files.optJSONObject(i);
                    // Entries that are not objects are skipped.
                    if (document != null) {
                        Button open = new Button(requireContext());
                        open.setText(document.optString("name", getString(com.acis.guides.R.string.Document)));
                        // The id is read at click time and opens DocumentLinkDialog in this
                        // dialog's child fragment manager; a missing id reads as 0.
                        open.setOnClickListener(v -> documents.DocumentLinkDialog.show(document.optInt("id"), getChildFragmentManager()));
                        root.addView(open, root.getChildCount() - 1);
                    }
                }
                // its tags, the flight extras of its user infos and its travellers
                com.google.android.flexbox.FlexboxLayout tags = new com.google.android.flexbox.FlexboxLayout(requireContext());
                View extras = inflater.inflate(com.acis.guides.R.layout.trip_flight_user_info, root, false);
                View travelers = inflater.inflate(com.acis.guides.R.layout.trip_travelers_layout, root, false);
                // Each section is inserted before OK in this order, so they appear after any
                // document buttons.
                for (View section : new View[]{tags, extras, travelers}) {
                    root.addView(section, root.getChildCount() - 1);
                }
                JSONArray tagList = item.optJSONArray("tags");
                // Tags are joined with the "---###---" separator and stripped of double quotes, so
                // ["a","b"] becomes a---###---b; null is passed when the item has no tags.
                TripQueries.bindTransportTags(tags, tagList == null ? null : tagList.join("---###---").replace("\"", ""), false);
                // A user_infos value that is not an object throws JSONException, and the catch
                // then skips the remaining bindings while keeping the name and body already read.
                JSONObject info = item.has("user_infos") ? item.getJSONObject("user_infos") : new JSONObject();
                // Missing fields reach bindFlightUserInfo as empty strings, because optString
                // returns those.
                TripQueries.bindFlightUserInfo(info.optString("baggage_allowance"), info.optString("benefits"),
                        info.optString("cancellation_conditions"), extras);
                JSONArray people = item.optJSONArray("travelers");
                java.util.ArrayList<Object> list = new java.util.ArrayList<>();
                for (int i = 0; people != null && i < people.length(); i++) {
                    // Entries are copied as they are, whether objects or not, for bindTravelers.
                    list.add(people.opt(i));
                }
                TripQueries.bindTravelers(travelers, list, getChildFragmentManager());
            }
        } catch (JSONException ignored) {
        }
        title.setText(TextUtils.isEmpty(name) ? heading() : heading() + " - " + name);
        body.setText(details);
        return root;
    }

    /**
     * Flattens a JSON object into indented text: one "label: value" line for each scalar, and a
     * "label:" header for objects and arrays with their contents two spaces deeper; underscores in
     * keys become spaces.
     */
    private static String describe(JSONObject item, String indent) {
        StringBuilder text = new StringBuilder();
        Iterator<String> keys = item.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = item.opt(key);
            // Null, JSON null and empty strings are left out, but empty objects and arrays still
            // print their header.
            if (value == null || value == JSONObject.NULL || "".equals(value)) {
                continue;
            }
            String label = key.replace('_', ' ');
            if (value instanceof JSONObject) {
                // Nested objects recurse, so {"seat":{"row":12}} gives "seat:\n  row: 12\n".
                text.append(indent).append(label).append(":\n").append(describe((JSONObject) value, indent + "  "));
            } else if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                text.append(indent).append(label).append(":\n");
                for (int i = 0; i < array.length(); i++) {
                    Object entry = array.opt(i);
                    if (entry instanceof JSONObject) {
                        // Objects inside an array print their fields at the deeper indent, with
                        // nothing separating one entry from the next.
                        text.append(describe((JSONObject) entry, indent + "  "));
                    } else {
                        // Scalars inside an array print one per line at the deeper indent, so
                        // ["a", 1] gives the lines "  a" and "  1".
                        text.append(indent).append("  ").append(entry).append('\n');
                    }
                }
            } else {
                text.append(indent).append(label).append(": ").append(value).append('\n');
            }
        }
        return text.toString();
    }
}
