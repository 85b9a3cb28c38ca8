/*
 * Runs the four steps of a form task for two form screens, and is the image-load callback for a
 * third; the kind given at construction picks which. For kinds 5 and 11, validateInput checks the
 * form and the connection, disableInput copies the form values into the private fields and locks
 * the form, doInBackground sends them, and handleResponse either closes the screen or unlocks the
 * form. The private fields are the only state handed from the main-thread steps to doInBackground,
 * so disableInput must have run before it. Kind 16 uses only the two image methods, and every
 * other kind returns false or null throughout.
 */
package callbacks;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.acis.guides.R;
import com.google.android.gms.maps.model.LatLng;
import com.velbevik.view.component.IconTextView;
import com.velbevik.view.travel.segment.TripCreateFragment;
import com.velbevik.view.travel.segment.accommodation.AddAccommodationFragment;
import com.velbevik.view.travel.segment.flight.SearchFlightFragment;

import org.json.JSONObject;

import java.util.Locale;

import app.api.ApiResult;
import app.trip.query.TripQueries;
import app.tripsync.TripSaver;
import app.util2.MtripUtils;
import app.util5.SqlDatabase;
import common.StringUtils;
import config.ApiConfig;
import fragments.FragmentUtils;
import network.HttpClient;
import network.HttpResponse;
import ui.ImageCallback;

/**
 * Tasks of the form screens, picked by kind:
 * 5 creates a trip (create mode) or saves its new name (edit mode) on TripCreateFragment;
 * 11 adds or saves an accommodation on AddAccommodationFragment;
 * 16 is the airline logo callback of SearchFlightFragment (the icon glyph shows while there is no logo).
 */
public class TaskCallback implements tasks.TaskCallback, ImageCallback {

    /**
     * Cast to the screen type that matches kind: TripCreateFragment for 5,
     * AddAccommodationFragment for 11, SearchFlightFragment for 16. A mismatch throws
     * ClassCastException on first use.
     */
    public final Object target;
    public final int kind;
    /** Form values read on the main thread before the work starts. */
    private String name;
    /**
     * Kind 11: the request body built by readAccommodation in disableInput.
     */
    private JSONObject body;
    /**
     * Kind 11: the POI id from the screen arguments. Above zero, it can turn the save into an
     * update of a stay already on the server.
     */
    private int poiId;

    public TaskCallback(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    /**
     * When the device is offline, shows a long toast and returns false. requireContext throws if
     * the fragment has no context, so each caller checks that the fragment is available first.
     */
    private static boolean checkOnline(Fragment fragment) {
        if (StringUtils.isOnline(fragment.requireContext())) {
            return true;
        }
        Toast.makeText(fragment.requireContext(), R.string.You_are_not_connected_to_the_Internet, Toast.LENGTH_LONG).show();
        return false;
    }

    @Override
    public boolean validateInput() {
        switch (kind) {
            case 5: {
                TripCreateFragment fragment = (TripCreateFragment) target;
                // A detached fragment or a missing name field fails quietly, with no message.
                if (FragmentUtils.isUnavailable(fragment) || fragment.travelNameET == null) {
                    return false;
                }
                // A name made only of whitespace also fails, with the error shown on the field;
                // the network is checked only once a name is present.
                if (StringUtils.isBlank(fragment.travelNameET.getText().toString())) {
                    fragment.travelNameET.setError(fragment.getString(R.string.Please_fill_every_fields));
                    return false;
                }
                return checkOnline(fragment);
            }
            case 11: {
                AddAccommodationFragment fragment = (AddAccommodationFragment) target;
                // Kind 11 checks no fields here; a disabled validate button alone rejects the
                // form.
                if (FragmentUtils.isUnavailable(fragment) || fragment.validateBtn == null || !fragment.validateBtn.isEnabled()) {
                    return false;
                }
                return checkOnline(fragment);
            }
            default:
                return false;
        }
    }

    @Override
    public void disableInput() {
        switch (kind) {
            case 5: {
                TripCreateFragment fragment = (TripCreateFragment) target;
                // doInBackground saves this trimmed name, so spaces around it never reach the trip
                // name.
                name = fragment.travelNameET.getText().toString().trim();
                // The field stays disabled while the task runs; handleResponse enables it again
                // only on failure.
                fragment.travelNameET.setEnabled(false);
                return;
            }
            case 11: {
                AddAccommodationFragment fragment = (AddAccommodationFragment) target;
                // Read in the same step as the body, so doInBackground reads no views or arguments
                // of the fragment.
                poiId = FragmentUtils.getIntArg(fragment.getArguments(), "ID_POI_KEY");
                body = readAccommodation(fragment);
                fragment.hideKeyboard();
                // The fields stay locked during the request; handleResponse unlocks them only on
                // failure.
                AddAccommodationFragment.setFieldsEnabled(fragment, false);
                return;
            }
            default:
        }
    }

    /** The accommodation as the server takes it. */
    static JSONObject readAccommodation(AddAccommodationFragment fragment) {
        // Text fields are sent as typed, even when empty. Each optional key is added only when its
        // tag or its dates are set.
        JSONObject json = new JSONObject();
        try {
            json.put("name", fragment.depCityET.getText().toString());
            json.put("address", fragment.addressET.getText().toString());
            json.put("phone", fragment.phoneET.getText().toString());
            json.put("reservation_number", fragment.reservationET.getText().toString());
            json.put("room_type", fragment.typeOfRoomET.getText().toString());
            json.put("comment", fragment.commentET.getText().toString());
            // The place's coordinates travel on the name field's tag as a LatLng; a tag of any
            // other type leaves out both latitude and longitude.
            Object position = fragment.depCityET.getTag();
            if (position instanceof LatLng) {
                json.put("latitude", ((LatLng) position).latitude);
                json.put("longitude", ((LatLng) position).longitude);
            }
            // A second tag, keyed by a string resource id, carries the city; any non-null object
            // is sent as its toString.
            Object city = fragment.depCityET.getTag(R.string.place_city);
            if (city != null) {
                json.put("city", city.toString());
            }
            // The address field's tag is sent as utc_offset only when it is a Double; an Integer
            // or a String there is dropped.
            Object utcOffset = fragment.addressET.getTag();
            if (utcOffset instanceof Double) {
                json.put("utc_offset", utcOffset);
            }
            // The dates go in only as a pair: with only a start date set, neither date is sent.
            if (fragment.stayDates.start != null && fragment.stayDates.end != null) {
                json.put("start_date", fragment.stayDates.start.toString());
                json.put("end_date", fragment.stayDates.end.toString());
            }
        } catch (org.json.JSONException e) {
            // every value is a plain string or number
        }
        return json;
    }

    @Override
    public Object doInBackground() {
        switch (kind) {
            case 5: {
                TripCreateFragment fragment = (TripCreateFragment) target;
                Context context = fragment.getContext();
                // A fragment that has lost its context yields null, and handleResponse reports
                // that as an error if the screen is still attached.
                if (context == null) {
                    return null;
                }
                // isCreate picks between creating a new trip from the name alone and renaming the
                // trip held in fragment.state. handleResponse casts either result to ApiResult.
                return fragment.isCreate ? TripSaver.create(name, context) : TripSaver.rename(fragment.state, name, context);
            }
            case 11: {
                Context context = ((Fragment) target).getContext();
                if (context == null) {
                    return null;
                }
                SqlDatabase db = SqlDatabase.getInstance(context);
                int voyageId = TripQueries.getMainVoyageId(db);
                String url = String.format(Locale.US, "%s://%s/%d/accommodations", ApiConfig.scheme, ApiConfig.host, voyageId);
                String method = "POST";
                // A new stay is POSTed to the collection. For a local POI whose server id is 7,
                // the address becomes …/42/accommodations/7 and the method PUT. A POI with no
                // server id (0 or below) still gets a POST.
                if (poiId > 0) {
                    int remoteId = queries.PoiQueries.getRemoteId(poiId, db);
                    if (remoteId > 0) {
                        url = url + "/" + remoteId;
                        method = "PUT";
                    }
                }
                try {
                    JSONObject headers = new JSONObject();
                    // Building this header can throw; as with any failure in this block, the
                    // result is then null.
                    headers.put("Authorization", network.RequestHeaders.authorization(context));
                    HttpResponse response = HttpClient.request(method, url, headers, body, true, context);
                    // Only a successful answer is merged into the local database. Its body is
                    // wrapped as the single entry of voyage.accommodations and merged for this
                    // voyage under the user's role for it.
                    if (response.isSuccessful()) {
                        // the device copy is the saved stay
                        FragmentUtils.fetchAndMerge(voyageId, TripQueries.getRoleForVoyage(voyageId, db), false, new JSONObject(
                                "{\"voyage\":{\"accommodations\":[" + response.getBodyText() + "]}}"), null, db);
                    }
                    // An unsuccessful response is returned as it is, and handleResponse treats it
                    // the same as null.
                    return response;
                } catch (Exception e) {
                    // Any exception, whether from the header, the request, the parse or the merge,
                    // yields null.
                    return null;
                }
            }
            default:
                return null;
        }
    }

    @Override
    public boolean handleResponse(Object result) {
        switch (kind) {
            case 5: {
                TripCreateFragment fragment = (TripCreateFragment) target;
                // A screen that has gone before the answer arrives gets no update; returning false
                // here skips every view access.
                if (FragmentUtils.isNotAttached(fragment)) {
                    return false;
                }
                ApiResult apiResult = (ApiResult) result;
                // On success the update is recorded through markUpdated and the screen finishes,
                // so the name field is never enabled again.
                if (apiResult != null && apiResult.isSuccessful()) {
                    MtripUtils.markUpdated(fragment.getContext(), true);
                    fragment.finishCreation();
                    return true;
                }
                // On failure the name field is unlocked so the user can edit the name and resend
                // it, and a generic error toast is shown.
                if (fragment.travelNameET != null) {
                    fragment.travelNameET.setEnabled(true);
                }
                Toast.makeText(fragment.requireContext(), R.string.An_error_has_occurred, Toast.LENGTH_LONG).show();
                return false;
            }
            case 11: {
                AddAccommodationFragment fragment = (AddAccommodationFragment) target;
                if (FragmentUtils.isNotAttached(fragment)) {
                    return false;
                }
                HttpResponse response = (HttpResponse) result;
                // On success a short confirmation is shown and the form closes, with its fields
                // still locked.
                if (response != null && response.isSuccessful()) {
                    MtripUtils.markUpdated(fragment.getContext(), false);
                    Toast.makeText(fragment.requireContext(), R.string.The_accommodation_has_been_saved, Toast.LENGTH_SHORT).show();
                    fragment.closeForm();
                    return true;
                }
                // The fields are unlocked again, the reverse of disableInput, so the user can
                // correct the form and resend it.
                AddAccommodationFragment.setFieldsEnabled(fragment, true);
                Toast.makeText(fragment.requireContext(), R.string.An_error_has_occurred, Toast.LENGTH_LONG).show();
                return false;
            }
            default:
                return false;
        }
    }

    /** Kind 16: the logo is shown, the icon glyph hidden. */
    @Override
    public void onImageLoaded() {
        if (kind == 16) {
            SearchFlightFragment fragment = (SearchFlightFragment) target;
            // With a null binding the view is left unchanged.
            if (fragment.binding != null) {
                ((IconTextView) fragment.binding.airlineIconITV).setVisibility(View.GONE);
            }
        }
    }

    /** Kind 16: no logo, the icon glyph shows. */
    @Override
    public boolean onImageFailed() {
        if (kind == 16) {
            SearchFlightFragment fragment = (SearchFlightFragment) target;
            if (fragment.binding != null) {
                ((IconTextView) fragment.binding.airlineIconITV).setVisibility(View.VISIBLE);
            }
            // Kind 16 returns true whether or not the view was updated; every other kind returns
            // false.
            return true;
        }
        return false;
    }

}
