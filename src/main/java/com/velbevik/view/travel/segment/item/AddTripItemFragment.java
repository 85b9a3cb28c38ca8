/*
 * Shows a form for a trip activity. With stored data, the fields are filled from the item's
 * "activities" object, and a second button appears that adds that activity again. Item type and
 * category come from the arguments, but the stored item's values replace them when present. The
 * date picker edits the shared dateRange in place. Save and add hand their work to task callbacks
 * of kinds 7 and 9, and onTripUpdated ends a successful save.
 */
package com.velbevik.view.travel.segment.item;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.acis.guides.R;
import com.google.android.gms.maps.model.LatLng;
import com.velbevik.view.component.EditTextFrameLayout;

import org.json.JSONObject;

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;

import app.dispatch.MultiTypeDelegate;
import common.StringUtils;
import dates.DateRange;
import dialogs.ErrorDialogs;
import fragments.FragmentUtils;
import fragments.TaskFragment;
import widgets.DateRangeField;
import widgets.LoadingButton;

/**
 * Adds an activity to the main trip, or edits one (argument KY_DATA: the item's JSON with
 * voyage_id and activities). The address field's tags hold the place's position (LatLng) and, under
 * R.string.place_city, its city; the place field's tag holds its UTC offset in hours.
 */
public class AddTripItemFragment extends TaskFragment {

    public static final String ARG_DATA = "KY_DATA";
    public static final String ARG_ITEM_TYPE = "ITEM_TYPE";
    public static final String ARG_CATEGORY = "CATEGORY";

    public EditTextFrameLayout nameInput;
    public EditTextFrameLayout poiInput;
    public EditTextFrameLayout addressInput;
    public EditTextFrameLayout phoneInput;
    public EditTextFrameLayout emailInput;
    public EditTextFrameLayout websiteInput;
    public EditTextFrameLayout notesInput;
    public DateRangeField datePicker;
    public LoadingButton saveButton;
    public View rootView;

    /** Kind of trip item (activity type code sent to the server). */
    public int itemType;
    public String category;
    /**
     * Shared with the date picker, which writes the chosen start and end into it; fill sets it
     * from the stored item.
     */
    public final DateRange dateRange = new DateRange();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_trip_item, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        nameInput = view.findViewById(R.id.trip_item_name);
        poiInput = view.findViewById(R.id.trip_item_poi);
        addressInput = view.findViewById(R.id.trip_item_address);
        phoneInput = view.findViewById(R.id.trip_item_phone);
        emailInput = view.findViewById(R.id.trip_item_email);
        websiteInput = view.findViewById(R.id.trip_item_website);
        notesInput = view.findViewById(R.id.trip_item_notes);
        datePicker = view.findViewById(R.id.trip_item_dates);
        saveButton = view.findViewById(R.id.trip_item_save);
        Bundle args = getArguments();
        // Without arguments the type is 0.
        itemType = args == null ? 0 : args.getInt(ARG_ITEM_TYPE, 0);
        category = FragmentUtils.getStringArg(args, ARG_CATEGORY);
        String data = FragmentUtils.getStringArg(args, ARG_DATA);
        if (!StringUtils.isEmpty(data)) {
            // A JSON without "activities" gives null, and fill then leaves the form empty.
            fill(StringUtils.toJson(data).optJSONObject("activities"));
            // the stored item's activity can also be added to the trip again (MultiCallback kind 9)
            LoadingButton addButton = view.findViewById(R.id.trip_item_add);
            addButton.setVisibility(View.VISIBLE);
            addButton.setTask(new app.ui.MultiCallback(this, 9), null);
        }
        // The callback does nothing because the picker already updates dateRange.
        datePicker.bind(dateRange, getString(R.string.Dates), getParentFragmentManager(), (start, end) -> { });
        saveButton.setTask(new MultiTypeDelegate(this, 7), null);
    }

    /** Shows the stored activity in the form. */
    private void fill(JSONObject activity) {
        if (activity == null) {
            return;
        }
        // Each missing key shows as an empty field.
        nameInput.setTextValue(activity.optString("name", ""));
        poiInput.setTextValue(activity.optString("poi_name", ""));
        addressInput.setTextValue(activity.optString("address", ""));
        phoneInput.setTextValue(activity.optString("phone", ""));
        emailInput.setTextValue(activity.optString("email", ""));
        websiteInput.setTextValue(activity.optString("website", ""));
        notesInput.setTextValue(activity.optString("notes", ""));
        // The position tag is set only when both coordinates are present; the city tag is always
        // set, empty when missing.
        if (activity.has("latitude") && activity.has("longitude")) {
            addressInput.setTag(new LatLng(activity.optDouble("latitude"), activity.optDouble("longitude")));
        }
        addressInput.setTag(R.string.place_city, activity.optString("city", ""));
        if (activity.has("utc_offset")) {
            poiInput.setTag(activity.optDouble("utc_offset"));
        }
        // The stored item's type and category win over the ones in the arguments.
        if (activity.has("item_type")) {
            itemType = activity.optInt("item_type");
        }
        if (activity.has("category")) {
            category = activity.optString("category");
        }
        // A missing or unreadable date leaves that end of the range null.
        dateRange.start = parse(activity.optString("start_date", ""));
        dateRange.end = parse(activity.optString("end_date", ""));
    }

    private static OffsetDateTime parse(String text) {
        try {
            // Only text with a zone offset parses: a date and time without one throws and gives
            // null, and an empty string gives null without trying.
            return text.isEmpty() ? null : OffsetDateTime.parse(text);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** The saved activity reached the trip: the screen reports it and closes. */
    public void onTripUpdated() {
        // A result that arrives after the fragment is gone is dropped.
        if (FragmentUtils.isFragmentInvalid(this)) {
            return;
        }
        // The spinner stops before the message is shown and the form closes.
        saveButton.resetLoading();
        ErrorDialogs.show(821, getActivity());
        close();
    }
}
