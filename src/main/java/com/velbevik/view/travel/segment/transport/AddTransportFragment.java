/*
 * Edits a trip transport. onViewCreated reads the stored JSON, settles the transport type, shows
 * delete only for a saved item, and then bindForm shows the fields that type uses and fills them.
 * Each place field keeps its place in view tags (position, name, city, UTC offset), set both from
 * the JSON and from a pick in the search dialog. Request code 1 or 2 tells which end a pick fills.
 * Save and delete hand their work to task callbacks, and getTripKey names the trip.
 */
package com.velbevik.view.travel.segment.transport;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.acis.guides.R;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;

import org.json.JSONObject;

import app.dispatch.MultiTypeDelegate;
import common.StringUtils;
import fragments.FragmentUtils;
import fragments.TaskFragment;
import widgets.LoadingButton;

/**
 * A transport of the trip (train, car rental, ...): argument KY_DATA holds its JSON (id, type,
 * name); the delete button removes it from the trip.
 */
public class AddTransportFragment extends TaskFragment implements common.PlacePickerCallback {

    public static final String ARG_DATA = "KY_DATA";
    public static final String ARG_TYPE = "TRANSPORT_TYPE";

    /** "Train", "Car", ... as the server names the transport type. */
    public String transportType;
    public LoadingButton deleteButton;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_transport, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        JSONObject data = StringUtils.toJson(FragmentUtils.getStringArg(getArguments(), ARG_DATA));
        transportType = FragmentUtils.getStringArg(getArguments(), ARG_TYPE);
        // The TRANSPORT_TYPE argument wins, then the stored transport_type. Without both the type
        // stays null, which hides every type-specific field.
        if (transportType == null) {
            transportType = data.optString("transport_type", null);
        }
        ((TextView) view.findViewById(R.id.transport_title)).setText(data.optString("name", ""));
        deleteButton = view.findViewById(R.id.transport_delete);
        // A new transport has no id, so optInt gives 0 and the delete button stays hidden.
        deleteButton.setVisibility(data.optInt("id") > 0 ? View.VISIBLE : View.GONE);
        deleteButton.setTask(new MultiTypeDelegate(this, 0), null);
        bindForm(view, data);
    }

    // ---- the create / update form (app/ui/MultiCallback default kind) ----

    public static final String ARG_VOYAGE_ID = "VOYAGE_ID";

    public com.velbevik.view.component.AutoCompleteGooglePlaceEditText departurePlaceField;
    public com.velbevik.view.component.EditTextFrameLayout departureAddressField;
    public com.velbevik.view.component.AutoCompleteGooglePlaceEditText arrivalPlaceField;
    public com.velbevik.view.component.EditTextFrameLayout commentsField;
    public com.velbevik.view.component.EditTextFrameLayout craftField;
    public com.velbevik.view.component.EditTextFrameLayout numberField;
    public com.velbevik.view.component.EditTextFrameLayout seatField;
    public com.velbevik.view.component.EditTextFrameLayout classField;
    public com.velbevik.view.component.EditTextFrameLayout reservationField;
    public android.widget.CompoundButton sameAddressSwitch;
    public widgets.DateRangeField datePicker;
    public android.location.Geocoder geocoder;
    public final dates.DateRange dateRange = new dates.DateRange();
    public View formView;
    public LoadingButton saveButton;

    /** Binds the form, fills it from the stored transport, and saves it with the save button. */
    private void bindForm(View view, JSONObject data) {
        formView = view.findViewById(R.id.transport_form);
        departurePlaceField = view.findViewById(R.id.transport_departure_place);
        departureAddressField = view.findViewById(R.id.transport_departure_address);
        arrivalPlaceField = view.findViewById(R.id.transport_arrival_place);
        commentsField = view.findViewById(R.id.transport_comments);
        craftField = view.findViewById(R.id.transport_craft);
        numberField = view.findViewById(R.id.transport_number);
        seatField = view.findViewById(R.id.transport_seat);
        classField = view.findViewById(R.id.transport_class);
        reservationField = view.findViewById(R.id.transport_reservation);
        sameAddressSwitch = view.findViewById(R.id.transport_same_address);
        datePicker = view.findViewById(R.id.transport_dates);
        saveButton = view.findViewById(R.id.transport_save);
        geocoder = new android.location.Geocoder(requireContext());
        // Type names are compared without case, so "car" and "CAR" both show the craft field; any
        // other type shows none of the four type-specific fields.
        boolean car = "Car".equalsIgnoreCase(transportType);
        boolean trainOrBus = "Train".equalsIgnoreCase(transportType) || "Bus".equalsIgnoreCase(transportType);
        craftField.setVisibility(car ? View.VISIBLE : View.GONE);
        numberField.setVisibility(trainOrBus ? View.VISIBLE : View.GONE);
        seatField.setVisibility(trainOrBus ? View.VISIBLE : View.GONE);
        classField.setVisibility(trainOrBus ? View.VISIBLE : View.GONE);
        // When departure and arrival share an address, the arrival field is hidden.
        sameAddressSwitch.setOnCheckedChangeListener((button, checked) ->
                arrivalPlaceField.setVisibility(checked ? View.GONE : View.VISIBLE));
        fillPlace(departurePlaceField, data, "departure", 1);
        departureAddressField.setTextValue(data.optString("departure_address", ""));
        fillPlace(arrivalPlaceField, data, "arrival", 2);
        commentsField.setTextValue(data.optString("comments", ""));
        craftField.setTextValue(data.optString("transport_craft", ""));
        numberField.setTextValue(data.optString("transport_number", ""));
        // Seat, class and reservation come from the first traveler only; with no travelers, an
        // empty object makes them empty.
        JSONObject traveler = data.optJSONArray("travelers_details") == null ? null : data.optJSONArray("travelers_details").optJSONObject(0);
        traveler = traveler == null ? new JSONObject() : traveler;
        seatField.setTextValue(traveler.optString("seat_number", ""));
        classField.setTextValue(traveler.optString("class", ""));
        reservationField.setTextValue(traveler.optString("reservation_reference", ""));
        dateRange.start = parseDate(data.optString("departure_date", ""));
        dateRange.end = parseDate(data.optString("arrival_date", ""));
        // The callback is empty because the picker writes into dateRange itself.
        datePicker.bind(dateRange, getString(R.string.Dates), getParentFragmentManager(), (start, end) -> { });
        saveButton.setTask(new app.ui.MultiCallback(this, 10), null);
    }

    /**
     * Shows a stored end (departure or arrival) in its place field with the tags that the save
     * reads; a click searches another place, as the accommodation form does.
     */
    private void fillPlace(com.velbevik.view.component.AutoCompleteGooglePlaceEditText field, JSONObject data, String end,
                           int requestCode) {
        // Keys are the end name plus a suffix; for "arrival" they are arrival_location,
        // arrival_airport, arrival_city and arrival_utc_offset.
        JSONObject at = data.optJSONObject(end + "_location");
        field.setText(data.optString(end + "_airport", ""));
        // A missing location gives a null position tag, and a location lacking a coordinate gives
        // NaN for it.
        tagPlace(field, data.optString(end + "_airport", null), data.optString(end + "_city", null),
                data.opt(end + "_utc_offset"), at == null ? null : new LatLng(at.optDouble("latitude"), at.optDouble("longitude")));
        // The field's request code goes through the search dialog and comes back in
        // onPlaceSelected to tell the two ends apart.
        field.setEditTextOnClickListener(v -> places.PlaceSearchDialog.show(requestCode, field.getText().toString(), field.getHint(), this));
    }

    private static void tagPlace(View field, String name, String city, Object utcOffset, LatLng position) {
        // The position uses the view's plain tag, and the other values use keyed tags so they do
        // not overwrite it.
        field.setTag(position);
        field.setTag(R.string.place_name, name);
        field.setTag(R.string.place_city, city);
        field.setTag(R.string.utc_offset, utcOffset);
    }

    /** The picked place fills the departure (request 1) or the arrival field; its UTC offset in hours. */
    @Override
    public void onPlaceSelected(int requestCode, Place place) {
        // Any request code other than 1 fills the arrival field.
        com.velbevik.view.component.AutoCompleteGooglePlaceEditText field = requestCode == 1 ? departurePlaceField : arrivalPlaceField;
        field.setText(place.getName());
        Integer minutes = place.getUtcOffsetMinutes();
        // Minutes become hours, so 330 gives 5.5 and -180 gives -3.0; an unknown offset stays
        // null.
        tagPlace(field, place.getName(), StringUtils.cityOf(place), minutes == null ? null : minutes / 60.0, place.getLatLng());
    }

    @Override
    public boolean canHandle(int requestCode) {
        // Every request code is accepted, so both place fields' picks arrive here.
        return true;
    }

    private static java.time.OffsetDateTime parseDate(String text) {
        try {
            // An empty date, or one without a zone offset, gives null.
            return text.isEmpty() ? null : java.time.OffsetDateTime.parse(text);
        } catch (java.time.format.DateTimeParseException e) {
            return null;
        }
    }

    /** Enables or disables every field of the form and its save button. */
    public static void setFormEnabled(AddTransportFragment fragment, boolean enabled) {
        View[] fields = {fragment.departurePlaceField, fragment.departureAddressField, fragment.arrivalPlaceField,
                fragment.commentsField, fragment.craftField, fragment.numberField, fragment.seatField,
                fragment.classField, fragment.reservationField, fragment.sameAddressSwitch, fragment.datePicker};
        for (View field : fields) {
            // Fields not yet bound are null and are skipped.
            if (field != null) {
                field.setEnabled(enabled);
            }
        }
        if (fragment.datePicker != null) {
            // The picker's own opening is switched separately from its enabled state.
            fragment.datePicker.setPickerEnabled(enabled);
        }
    }

    /** The trip the transport belongs to: the VOYAGE_ID argument, else the main trip. */
    public Object getTripKey() {
        Bundle args = getArguments();
        // A missing argument reads as -1, and any value of 0 or less falls back to the main trip
        // of getVoyage().
        int voyageId = args == null ? -1 : args.getInt(ARG_VOYAGE_ID, -1);
        if (voyageId > 0) {
            return voyageId;
        }
        return app.trip.query.TripQueries.getMainVoyageId(getVoyage());
    }
}
