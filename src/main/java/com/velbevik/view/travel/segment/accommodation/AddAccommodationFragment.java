/*
 * Adds or edits an accommodation stop. Edit mode applies when the "ID_POI_KEY" argument is above
 * zero; fillStored then loads the stored JSON into the fields and view tags. Place-picker results
 * in onPlaceSelected overwrite the same fields and tags. Those tags carry the shared state:
 * depCityET's default tag holds the coordinates, its R.string.place_city tag the city, and
 * addressET's tag the UTC offset in hours. checkValidation reads them, together with placeLoader,
 * to enable saving. Each callback is final so onDestroy can unsubscribe and cancel with the same
 * instances it registered in onViewCreated.
 */
package com.velbevik.view.travel.segment.accommodation;

import accommodationform.AccommodationCallback;
import accommodation.AccommodationClickListener;
import accommodation.FormTaskCallback;

import android.content.Context;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import base.BaseSettingsFragment;

import callbacks.TaskCallback;

import com.acis.guides.R;
import com.google.android.libraries.places.api.model.Place;
import com.velbevik.view.component.AutoCompleteGooglePlaceEditText;
import com.velbevik.view.component.EditTextFrameLayout;
import com.velbevik.view.component.police.WaitingButton;

import common.PlacePickerCallback;

import dates.DateRangeCallback;

import fragments.FragmentUtils;

import java.time.OffsetDateTime;

import places.PlacesSession;
import places.PlacesState;

import search.PlacesSearch;
import search.PlacesService;

import subscriptions.Subscriptions;

import common.AnalyticsTracker;
import common.StringUtils;

/**
 * Acts as its own place-picker, list-item and date-range callback, so each result lands here and
 * reruns checkValidation.
 */
public class AddAccommodationFragment extends BaseSettingsFragment implements PlacePickerCallback, AdapterView.OnItemClickListener, DateRangeCallback {

    public EditTextFrameLayout reservationET;
    public EditTextFrameLayout addressET;
    public EditTextFrameLayout phoneET;
    public EditTextFrameLayout typeOfRoomET;
    public EditTextFrameLayout commentET;
    public AutoCompleteGooglePlaceEditText depCityET;
    public View feedbackMessage;
    /**
     * True when the "ID_POI_KEY" argument is above zero; decides the button label, the delete and
     * share buttons, and whether stored data is loaded.
     */
    public boolean isEdit;
    public View additionalInfoGroup;
    public TextView validateBtn;
    public WaitingButton waitingValidationBtn;
    public WaitingButton waitingDeleteBtn;

    public PlacesState placeLoader;
    public PlacesService searchProvider;
    public Geocoder geocoder;
    public PlacesSession registration;
    /**
     * Passed to the places search in onViewCreated and to Subscriptions.cancelSearch in onDestroy;
     * both calls must get this same instance.
     */
    public final AccommodationCallback placeCallback = new AccommodationCallback(this,0);
    /**
     * Registered through PlacesSession.create and later unsubscribed with the same instance.
     */
    public final AccommodationCallback dataCallback =new AccommodationCallback(this,1);
    /** The stay dates picked (or stored), sent with the accommodation. */
    public final dates.DateRange stayDates = new dates.DateRange();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An id of zero or below means a new accommodation; for example an id of 42 switches to
        // edit mode.
        this.isEdit = FragmentUtils.getIntArg(this.getArguments(),"ID_POI_KEY") > 0;
        FragmentUtils.injectMembers(this);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.add_accommodation_fragment, container, false);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        this.validateBtn = null;
        // The button's waiting state is stopped in onDestroy so it does not outlive the screen.
        if (this.waitingValidationBtn != null) {
            this.waitingValidationBtn.stopWaiting();
        }

        this.feedbackMessage =null;
        this.addressET =null;
        this.phoneET =null;
        this.reservationET =null;
        this.typeOfRoomET =null;
        this.commentET =null;
        this.geocoder =null;
        this.additionalInfoGroup =null;
        this.waitingDeleteBtn =null;
        this.depCityET =null;

        // Registration and search are both undone with the callback instances used to start them.
        Subscriptions.unsubscribe(this.registration, this.dataCallback);
        Subscriptions.cancelSearch(this.searchProvider, this.placeCallback);
        this.placeLoader = null;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.backBtn).setOnClickListener(new AccommodationClickListener(this,0));
        validateBtn = view.findViewById(R.id.validateBtn);
        validateBtn.setText(this.isEdit ? R.string.Save : R.string.Add);
        // Starts disabled; only checkValidation can enable it once a named, located place is
        // present.
        validateBtn.setEnabled(false);
        waitingValidationBtn = view.findViewById(R.id.waitingValidationBtn);
        waitingValidationBtn.setWaitingTask(new TaskCallback(this,11));
        additionalInfoGroup =view.findViewById(R.id.additionalAccoInfoGroup);
        addressET =view.findViewById(R.id.addressETM);
        phoneET =view.findViewById(R.id.phoneETM);
        reservationET =view.findViewById(R.id.reservationETM);
        typeOfRoomET =view.findViewById(R.id.typeOfRoomETM);
        commentET =view.findViewById(R.id.commentETM);
        depCityET =view.findViewById(R.id.depCityET);
        depCityET.setEditTextOnClickListener(new AccommodationClickListener(this,1));
        feedbackMessage =view.findViewById(R.id.feedbackMessageCL);
        depCityET.setCleanBtnOnClickListener(new AccommodationClickListener(this,2));
        waitingDeleteBtn = view.findViewById(R.id.waitingDeleteBtn);
        waitingDeleteBtn.setVisibility(View.GONE);
        waitingDeleteBtn.setWaitingTask(new FormTaskCallback(this,0));
        if (this.isEdit) {
            waitingDeleteBtn.setVisibility(View.VISIBLE);
            // fillStored runs before checkValidation so a stored name and coordinates can enable
            // saving at once.
            fillStored(FragmentUtils.getIntArg(this.getArguments(),"ID_POI_KEY"));
            view.findViewById(R.id.shareBtn).setVisibility(View.VISIBLE);
            // The id is read from the arguments again when the button is clicked, not captured at
            // setup.
            view.findViewById(R.id.shareBtn).setOnClickListener(v -> share(FragmentUtils.getIntArg(this.getArguments(),"ID_POI_KEY")));
        }
        ((widgets.DateRangeField) view.findViewById(R.id.stayDatesField)).bind(stayDates, getString(R.string.Dates),
                getChildFragmentManager(), this::onDateRangeChanged);
        // Runs after the stored values and date field are bound, so the first state reflects them.
        this.checkValidation();

        registration = PlacesSession.create(this.dataCallback,getActivity());
        FragmentActivity activity = getActivity();
        PlacesService service = (PlacesService) FragmentUtils.getService(PlacesService.class,activity);
        PlacesSearch search = (PlacesSearch) service.getSearch(true);
        search.search(activity,this.placeCallback);
        // Kept for onDestroy, which cancels the search through this service.
        searchProvider = service;
        AnalyticsTracker.track(this.getContext(),"Search accommodation");
    }

    /** Shares the stay: its name, then its reservations' dates, numbers and room types. */
    private void share(int poiId) {
        // The remote id is looked up in the local database from the local poi id; the header uses
        // the name currently typed, not the stored one.
        poi.Poi place = new poi.Poi(queries.PoiQueries.getRemoteId(poiId, app.util5.SqlDatabase.getInstance(requireContext())));
        place.textHeader = this.depCityET.getText().toString();
        place.textFooter = "";
        // Sends the built text as a plain-text ACTION_SEND intent, with lines joined by newline.
        app.datepicker.IntentHelper.launch(new android.content.Intent(android.content.Intent.ACTION_SEND).setType("text/plain")
                .putExtra(android.content.Intent.EXTRA_TEXT, app.trip.data.TripQueries.buildAccommodationShareText(place, "\n", requireContext())), getActivity());
    }

    /** Edit mode: the form shows the stored accommodation, so a save keeps what is not changed. */
    private void fillStored(int poiId) {
        app.util5.SqlDatabase db = app.util5.SqlDatabase.getInstance(requireContext().getApplicationContext());
        org.json.JSONObject stored = queries.PoiQueries.readAccommodation(poiId, db);
        // Without a "name" key the name falls back to the one PoiQueries.getName returns for this
        // id.
        this.depCityET.setText(stored.optString("name", queries.PoiQueries.getName(poiId, db)));
        this.addressET.setTextValue(stored.optString("address", ""));
        this.phoneET.setTextValue(stored.optString("phone", ""));
        this.reservationET.setTextValue(stored.optString("reservation_number", ""));
        this.typeOfRoomET.setTextValue(stored.optString("room_type", ""));
        this.commentET.setTextValue(stored.optString("comment", ""));
        // Coordinates are tagged only when both keys exist; with no tag, checkValidation keeps
        // saving disabled.
        if (stored.has("latitude") && stored.has("longitude")) {
            this.depCityET.setTag(new com.google.android.gms.maps.model.LatLng(stored.optDouble("latitude"), stored.optDouble("longitude")));
        }
        if (stored.has("city")) {
            this.depCityET.setTag(R.string.place_city, stored.optString("city"));
        }
        if (stored.has("utc_offset")) {
            // Holds the offset in hours, the same unit onPlaceSelected writes.
            this.addressET.setTag(stored.optDouble("utc_offset"));
        }
        try {
            // A missing or unparseable date throws and is caught; if the start parses but the end
            // does not, the new start stays and the end keeps its prior value.
            this.stayDates.start = OffsetDateTime.parse(stored.optString("start_date"));
            this.stayDates.end = OffsetDateTime.parse(stored.optString("end_date"));
        } catch (java.time.format.DateTimeParseException e) {
            // no stored stay dates
        }
    }

    @Override
    public final void onPlaceSelected(int resultCode, Place place) {
        // Results with any other code are ignored and leave the form unchanged.
        if (resultCode == 1437) {
            CharSequence address = place.getAddress();
            // A missing address leaves whatever the field already holds.
            if (!StringUtils.isNullOrEmpty(address)) {
                this.addressET.setTextValue(address.toString());
            }
            Integer utcOffsetMinutes = place.getUtcOffsetMinutes();

            // Minutes are divided by 60.0 to keep fractions: 330 becomes 5.5 and -300 becomes
            // -5.0; with no offset the earlier tag stays.
            if (utcOffsetMinutes != null) {
                // UTC offset stored in hours
                this.addressET.setTag(utcOffsetMinutes / 60.0);
            }

            String phoneNumber = place.getPhoneNumber();
            if (!StringUtils.isNullOrEmpty(phoneNumber)) {
                this.phoneET.setTextValue(phoneNumber.toString());
            }
            this.depCityET.setText(place.getName());
            // This coordinate tag is what checkValidation requires to be non-null.
            this.depCityET.setTag(place.getLatLng());
            String city = StringUtils.cityOf(place);
            // A blank city leaves any earlier city tag in place.
            if (!StringUtils.isBlank(city)) {
                this.depCityET.setTag(R.string.place_city, city);
            }
            checkValidation();
        }
    }

    @Override
    public final boolean canHandle(int resultCode) {
        return true;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        // Returns early when the fragment cannot use its views.
        if (FragmentUtils.isUnavailable(this)) {
            return;
        }
        checkValidation();
    }

    public final void checkValidation() {
        // Valid only when the name is not blank, a coordinate tag exists, and placeLoader is
        // either absent or holds a place. For example, a typed name with no picked or stored place
        // has no tag, so it stays invalid.
        boolean isValid = !StringUtils.isBlank(this.depCityET.getText().toString()) && this.depCityET.getTag() != null && (this.placeLoader == null || this.placeLoader.place != null);
        // INVISIBLE rather than GONE keeps the group's space, so the layout does not jump when
        // validity changes.
        this.additionalInfoGroup.setVisibility(isValid ? View.VISIBLE : View.INVISIBLE);
        this.validateBtn.setEnabled(isValid);
    }

    public final void hideKeyboard() {
        // Focus is cleared and then moved to feedbackMessage, so no text field keeps the keyboard
        // open.
        if (this.getView() != null) {
            View focused = this.getView().findFocus();
            if (focused != null) {
                focused.clearFocus();
            }
        }
        if (feedbackMessage != null) {
            feedbackMessage.requestFocus();
            feedbackMessage.requestFocusFromTouch();
            View target = feedbackMessage;
            Context context = this.getActivity();
            if (target != null) {
                InputMethodManager manager;
                if (context == null) {
                    manager = null;
                } else {
                    // With no activity there is no context for the input method service, so the
                    // keyboard is left alone.
                    manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                }
                if (manager != null) {
                    // The window token comes from the view that now holds focus, which is what
                    // hideSoftInputFromWindow needs.
                    manager.hideSoftInputFromWindow(target.getWindowToken(), 0);
                }
            }
        }
    }

    /**
     * Static, taking the fragment as a parameter; every field is null-checked because it may run
     * after onDestroy has cleared them.
     */
    public static void setFieldsEnabled(AddAccommodationFragment accommodationFragment,boolean isEnabled) {
        PlacesSession session = (PlacesSession) FragmentUtils.getService(PlacesSession.class,accommodationFragment.getActivity());
        // The place session's interactivity is switched with the fields, so place lookup follows
        // the same state.
        session.setInteractive(isEnabled);
        if (accommodationFragment.reservationET !=null) {
            accommodationFragment.reservationET.setEnabled(isEnabled);
        }
        if (accommodationFragment.addressET !=null) {
            accommodationFragment.addressET.setEnabled(isEnabled);
        }
        if (accommodationFragment.phoneET !=null) {
            accommodationFragment.phoneET.setEnabled(isEnabled);
        }
        if (accommodationFragment.reservationET !=null) {
            accommodationFragment.reservationET.setEnabled(isEnabled);
        }
        if (accommodationFragment.typeOfRoomET !=null) {
            accommodationFragment.typeOfRoomET.setEnabled(isEnabled);
        }
        if (accommodationFragment.commentET !=null) {
            accommodationFragment.commentET.setEnabled(isEnabled);
        }
        if (accommodationFragment.depCityET !=null) {
            accommodationFragment.depCityET.setEnabled(isEnabled);
        }
    }

    @Override
    public final void onDateRangeChanged(OffsetDateTime start, OffsetDateTime end) {
        // Writes into stayDates, the object bound to the date field, so the new range is what gets
        // saved.
        this.stayDates.start = start;
        this.stayDates.end = end;
        this.checkValidation();
    }

    /** Closes the form (back, or once the accommodation is saved or deleted). */
    public final void closeForm() {
        closeScreen();
    }

    public final void updateValidationState() {
        checkValidation();
    }
}
