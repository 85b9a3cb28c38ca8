/*
 * Implements one task callback shared by three forms, with the int type choosing both the branch
 * in each method and the class that target is cast to. Type 0 deletes an accommodation for
 * AddAccommodationFragment, type 3 looks up a flight schedule for SearchFlightFragment, and other
 * types register a user for SignUpFragment. validateInput checks the form, disableInput locks its
 * inputs, and doInBackground does the network and database work. doInBackground returns an
 * HttpResponse, or a Boolean for type 0, and handleResponse casts that same object back to update
 * the form. cancelRequest, onFailure and onResult ignore type and act on a TaggedHandler or
 * ProfileInstallReceiver target.
 */
package accommodation;

import account.AccountRequests;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.profileinstaller.ProfileInstallReceiver;

import app.util.MapAppUtils;

import callbacks.ResultCallback;

import com.acis.guides.R;
import com.velbevik.dao.model.container.travel.TravelListUtils;
import com.velbevik.view.component.EditTextFrameLayout;
import com.velbevik.view.component.EditTextViewOnly;
import com.velbevik.view.travel.segment.accommodation.AddAccommodationFragment;
import com.velbevik.view.travel.segment.flight.SearchFlightFragment;

import common.AnalyticsTracker;
import common.StringUtils;

import config.ApiConfig;
import config.Formats;

import app.util5.SqlDatabase;
import app.util5.TaggedHandler;

import app.util6.AppUtils;

import dialogs.ErrorDialogs;

import flightdetail.FlightDetailDialog;

import flightlist.FlightListDialog;

import fragments.FragmentUtils;

import app.util4.AppHelper;

import network.HttpClient;
import network.HttpResponse;

import java.io.Serializable;
import java.util.Locale;

import app.datepicker.LanguageHelper;

import nodes.NodeInfo;
import nodes.NodeProvider;

import org.json.JSONArray;
import org.json.JSONObject;

import queries.PoiQueries;
import queries.UserPoiQueries;

import registry.Feature;
import registry.Registry;

import settings.AppSettings;

import signup.SignUpFragment;

import app.util2.MtripUtils;

import tasks.TaskCallback;

import app.trip.query.TripQueries;

import ui.VisibilityCallback;

/**
 * type must match the class of target, because the type-switching methods cast target by type; a
 * mismatch throws ClassCastException at the first such cast.
 */
public class FormTaskCallback implements TaskCallback, ResultCallback, VisibilityCallback {
    public final Object target;
    public final int type;

    /**
     * Builds target itself. Type 5 takes the Feature registered in Registry, and any other type
     * wraps this callback in a new NodeProvider; default is listed first but still catches only
     * values other than 5.
     */
    public FormTaskCallback(final int type) {
        this.type = type;
        switch (type) {
            default: {
                this.target = new NodeProvider(this);
                return;
            }
            case 5: {
                final Feature feature = (Feature) Registry.INSTANCE.get(Feature.class);
                this.target = feature;
            }
        }
    }

    /**
     * Stores the caller's object as target. The caller must pass the class the chosen type
     * expects, such as AddAccommodationFragment for type 0 or SearchFlightFragment for type 3.
     */
    public FormTaskCallback(final Object target, final int type) {
        this.type = type;
        this.target = target;
    }

    /**
     * The target must be a TaggedHandler.
     */
    @Override
    public void cancelRequest() {
        ((TaggedHandler) this.target).setVisibilityValue(View.VISIBLE);
    }

    /**
     * Returns null for every n; no loader is built here.
     */
    public NodeInfo createCachedLoader(final int n) {
        return null;
    }

    /**
     * Like createCachedLoader, this returns null for every n.
     */
    public NodeInfo createLoader(final int n) {
        return null;
    }

    /**
     * Forwards the code to target's setResultCode, so target must be a ProfileInstallReceiver
     * here. For codes 6, 7 and 8 the payload is first cast to Throwable: a null payload passes,
     * but a payload of another type makes the cast throw before the code is forwarded.
     */
    @Override
    public void onResult(final int code, final Serializable payload) {
        if (code == 6 || code == 7 || code == 8) {
            final Throwable t = (Throwable) payload;
        }
        ((ProfileInstallReceiver) this.target).setResultCode(code);
    }

    /**
     * Takes no extra action and returns false for any arguments.
     */
    public boolean onExtra(final int n, final int n2, final Bundle bundle) {
        return false;
    }

    /**
     * Hides target with GONE, the counterpart of the VISIBLE that cancelRequest sets, and reports
     * false.
     */
    @Override
    public boolean onFailure() {
        ((TaggedHandler) this.target).setVisibilityValue(View.GONE);
        return false;
    }

    @Override
    public boolean validateInput() {
        // Returns true only when every check in the branch passes. On false the branch has already
        // flagged a field or opened the date picker, or the outcome came from
        // checkNetworkOrShowLater.
        switch (this.type) {
            default: {
                final SignUpFragment signUpFragment = (SignUpFragment) this.target;
                final int length = ((EditTextFrameLayout) signUpFragment.binding.firstNameInput).getText().toString().length();
                // Fields are checked top to bottom, and only the first failing one gets an error.
                // For example, with an empty first name and a 5-character password, only the first
                // name is flagged and valid stays false.
                boolean valid = false;
                if (length < 1) {
                    ((EditTextFrameLayout) signUpFragment.binding.firstNameInput).setError(signUpFragment.getString(R.string.Please_fill_every_fields));
                }
                else if (((EditTextFrameLayout) signUpFragment.binding.lastNameInput).getText().toString().length() < 1) {
                    ((EditTextFrameLayout) signUpFragment.binding.lastNameInput).setError(signUpFragment.getString(R.string.Please_fill_every_fields));
                }
                else if (((EditTextFrameLayout) signUpFragment.binding.passwordInput).getText().toString().length() < 8) {
                    ((EditTextFrameLayout) signUpFragment.binding.passwordInput)
                            .setError(signUpFragment.getString(R.string.You_must_provide_a_valid_password_with_at_least_8_characters));
                }
                else if (((EditTextFrameLayout) signUpFragment.binding.nicknameInput).getText().toString().length() < 1) {
                    ((EditTextFrameLayout) signUpFragment.binding.nicknameInput).setError(signUpFragment.getString(R.string.Please_fill_every_fields));
                }
                else if (((EditTextFrameLayout) signUpFragment.binding.emailInput).getText().toString().length() < 2) {
                    ((EditTextFrameLayout) signUpFragment.binding.emailInput).setError(signUpFragment.getString(R.string.Please_fill_every_fields));
                }
                else if (!StringUtils.isValidEmail(((EditTextFrameLayout) signUpFragment.binding.emailInput).getText().toString())) {
                    ((EditTextFrameLayout) signUpFragment.binding.emailInput).setError(signUpFragment.getString(R.string.Please_enter_a_valid_email));
                }
                else {
                    // Reached only when every field passes, for example a password of exactly 8
                    // characters and an email of 2 or more characters that isValidEmail accepts.
                    // The network check alone then decides the result.
                    valid = AppHelper.checkNetworkOrShowLater(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_signing_in,
                            signUpFragment);
                }
                return valid;
            }
            case 0: {
                // Type 0 has no fields to check here, so connectivity alone decides.
                return AppHelper.checkNetworkOrShowLater(R.string.You_are_not_connected_to_the_Internet, (AddAccommodationFragment) this.target);
            }
            case 3: {
                final SearchFlightFragment searchFlightFragment = (SearchFlightFragment) this.target;
                // The airline entry must have yielded an IATA code. An empty code flags the
                // airline input and stops before the date is checked.
                if (StringUtils.isEmpty(searchFlightFragment.getIataCode())) {
                    ((EditTextFrameLayout) searchFlightFragment.binding.airlineInput).setError(searchFlightFragment.getString(R.string.Please_fill_every_fields));
                    return false;
                }
                // The search needs a departure date: without one the picker opens instead.
                if (searchFlightFragment.selectedDate == null) {
                    searchFlightFragment.showDatePicker();
                    return false;
                }
                // Connectivity is checked only after both the airline and the date are present.
                if (AppHelper.checkNetworkOrShowLater(R.string.You_are_not_connected_to_the_Internet, searchFlightFragment)) {
                    return true;
                }
                return false;
            }
        }
    }

    @Override
    public boolean handleResponse(final Object result) {
        // Each branch first returns false if its fragment is no longer attached. Only type 0 can
        // return true, and only when the deletion succeeded.
        final Object target = this.target;
        switch (this.type) {
            default: {
                final HttpResponse httpResponse = (HttpResponse) result;
                final SignUpFragment signUpFragment = (SignUpFragment) target;
                signUpFragment.getClass();
                // Returns before the try, so a detached form keeps the inputs that disableInput
                // turned off, and no failure event is logged.
                if (FragmentUtils.isNotAttached(signUpFragment)) {
                    return false;
                }
                try {
                    if (httpResponse != null) {
                        // On success it logs sign_up with result success, shows a thank-you toast
                        // and opens the guides screen.
                        if (httpResponse.isSuccessful()) {
                            final Bundle bundle = new Bundle();
                            bundle.putString("result", "success");
                            AnalyticsTracker.logEvent(signUpFragment.getContext(), "sign_up", bundle);
                            AppUtils.showToastResource(R.string.Thank_you_for_registering, signUpFragment.getActivity(), Toast.LENGTH_SHORT);
                            final FragmentActivity activity = signUpFragment.getActivity();
                            FragmentUtils.openGuides(activity);
                        }
                        else if (StringUtils.isEmpty((String) httpResponse.body)) {
                            if (AppHelper.checkNetworkOrShowLater(R.string.You_are_not_connected_to_the_Internet, signUpFragment)) {
                                AppUtils.showToastResource(R.string.An_error_occurred_during__registration, signUpFragment.getActivity(), Toast.LENGTH_LONG);
                            }
                        }
                        else {
                            // For a reply that doInBackground rewrote to code -500, the body holds
                            // the server's result.message when the reply had one, and otherwise
                            // the raw reply text.
                            AppHelper.showErrorMessage(signUpFragment.getActivity().getString(R.string.An_error_has_occurred),
                                    (String) httpResponse.body, signUpFragment.getActivity());
                        }
                    }
                    // A null response, which doInBackground returns on any exception or when the
                    // request gave none, logs the failed event without showing any dialog.
                    if (httpResponse == null || !httpResponse.isSuccessful()) {
                        final Bundle bundle2 = new Bundle();
                        bundle2.putString("result", "failed");
                        AnalyticsTracker.logEvent(signUpFragment.getContext(), "sign_up", bundle2);
                    }
                }
                catch (Exception e) {
                    // the form is re-enabled below whatever happened
                }
                finally {
                    // Re-enables the same inputs disableInput disabled, even when showing the
                    // result threw. The password field is in neither list.
                    if (!FragmentUtils.isNotAttached(signUpFragment)) {
                        ((EditTextFrameLayout) signUpFragment.binding.firstNameInput).setEnabled(true);
                        ((EditTextFrameLayout) signUpFragment.binding.lastNameInput).setEnabled(true);
                        ((EditTextFrameLayout) signUpFragment.binding.emailInput).setEnabled(true);
                        ((CheckBox) signUpFragment.binding.optInCheckBox).setEnabled(true);
                        ((EditTextViewOnly) signUpFragment.binding.pickerView).setEnabled(true);
                        ((EditTextFrameLayout) signUpFragment.binding.nicknameInput).setEnabled(true);
                    }
                }
                return false;
            }
            case 3: {
                final HttpResponse httpResponse2 = (HttpResponse) result;
                final SearchFlightFragment searchFlightFragment = (SearchFlightFragment) target;
                searchFlightFragment.getClass();
                // As in sign-up, a detached fragment returns early, and the airline and
                // flight-number inputs stay disabled.
                if (FragmentUtils.isNotAttached(searchFlightFragment)) {
                    return false;
                }
                ((EditTextFrameLayout) searchFlightFragment.binding.airlineInput).setEnabled(true);
                ((EditTextFrameLayout) searchFlightFragment.binding.flightNumberInput).setEnabled(true);
                // Counts the entries in scheduledFlights, treating a missing array as 0. More than
                // one opens FlightListDialog, exactly one opens FlightDetailDialog with that
                // entry, and none shows the cannot-find-flight dialog.
                if (HttpResponse.isValid(httpResponse2) && httpResponse2.isOk() && !StringUtils.isNull(httpResponse2.body)) {
                    final JSONArray optJSONArray = ((JSONObject) httpResponse2.body).optJSONArray("scheduledFlights");
                    final int flightCount = (optJSONArray != null) ? optJSONArray.length() : 0;
                    if (flightCount > 1) {
                        // The list dialog gets the whole reply as a string under KY_DATA, not only
                        // the scheduledFlights array.
                        final String string = ((JSONObject) httpResponse2.body).toString();
                        final FlightListDialog flightListDialog = new FlightListDialog();
                        flightListDialog.setStyle(0, R.style.MtripAlertDialogStyle_translucent);
                        final Bundle bundle3 = new Bundle();
                        bundle3.putString("KY_DATA", string);
                        flightListDialog.setArguments(bundle3);
                        flightListDialog.show(searchFlightFragment.getChildFragmentManager(), FlightListDialog.class.toString());
                    }
                    else if (flightCount == 1) {
                        FlightDetailDialog.show(optJSONArray.optJSONObject(0).toString(), false, searchFlightFragment.getChildFragmentManager());
                    }
                    else {
                        AppHelper.showErrorDialog(R.string.Cannot_find_flight,
                                R.string.Please_verify_your_flight_number_and_airline_information,
                                searchFlightFragment.getActivity());
                    }
                    return false;
                }
                // doInBackground takes the code from the reply's error.httpStatusCode and puts the
                // error object in body. An error reply carrying 400 therefore arrives here and its
                // errorMessage is shown.
                if (HttpResponse.hasStatus(400, httpResponse2) && !StringUtils.isNull(httpResponse2.body)) {
                    AppHelper.showCancelDialogText(((JSONObject) httpResponse2.body).optString("errorMessage"), searchFlightFragment.getActivity());
                    return false;
                }
                // Every other case lands here, including the 404 that doInBackground sets when no
                // JSON was obtained from the reply.
                AppHelper.showCancelDialogText(MapAppUtils.getErrorMessage(searchFlightFragment.getContext()), searchFlightFragment.getActivity());
                return false;
            }
            case 0: {
                // The type 0 branch of doInBackground returns Boolean.FALSE or a boxed boolean and
                // never null, so unboxing it below cannot throw.
                final Boolean deleted = (Boolean) result;
                final AddAccommodationFragment addAccommodationFragment = (AddAccommodationFragment) target;
                addAccommodationFragment.getClass();
                if (FragmentUtils.isNotAttached(addAccommodationFragment)) {
                    return false;
                }
                if (deleted) {
                    // After a successful deletion it marks the data updated, shows a toast,
                    // dispatches 84 to the activity and closes the form. On failure an error
                    // dialog appears and the form stays open.
                    MtripUtils.markUpdated(addAccommodationFragment.getContext(), false);
                    AppUtils.showToastResource(R.string.The_accommodation_has_been_deleted, addAccommodationFragment.getActivity(), Toast.LENGTH_SHORT);
                    ErrorDialogs.dispatch(84, addAccommodationFragment.getActivity());
                    addAccommodationFragment.closeForm();
                }
                else {
                    AppHelper.showCancelDialogText(MapAppUtils.getErrorMessage(addAccommodationFragment.getContext()), addAccommodationFragment.getActivity());
                }
                return deleted;
            }
        }
    }

    @Override
    public Object doInBackground() {
        switch (this.type) {
            default: {
                final SignUpFragment signUpFragment = (SignUpFragment) this.target;
                HttpResponse response;
                String uuid;
                try {
                    final Context context = signUpFragment.getContext();
                    final AppSettings preferences = AppSettings.getInstance(context);
                    // The country comes from the country_c_sp setting and falls back to the device
                    // locale's country when that setting is unset.
                    response = AccountRequests.registerUser(((EditTextFrameLayout) signUpFragment.binding.firstNameInput).getText().toString(),
                            ((EditTextFrameLayout) signUpFragment.binding.lastNameInput).getText().toString(),
                            ((EditTextFrameLayout) signUpFragment.binding.passwordInput).getText().toString(),
                            preferences.getString("country_c_sp", Locale.getDefault().getCountry()),
                            ((EditTextFrameLayout) signUpFragment.binding.nicknameInput).getText().toString(),
                            ((EditTextFrameLayout) signUpFragment.binding.emailInput).getText().toString(),
                            ((CheckBox) signUpFragment.binding.optInCheckBox).isChecked(),
                            context);
                    // A null response, or one with an empty body, is returned unchanged and skips
                    // all session storage.
                    if (response == null) {
                        return response;
                    }
                    final Object body = response.body;
                    if (body == null || StringUtils.isEmpty((String) body)) {
                        return response;
                    }
                    // Any code other than 201 becomes -500, and body is replaced by result.message
                    // when the reply has a result object. For example,
                    // {"result":{"message":"taken"}} with code 409 leaves body "taken" and code
                    // -500.
                    if (response.code != 201) {
                        final JSONObject result = StringUtils.parseJson((String) response.body).optJSONObject("result");
                        if (result != null) {
                            response.body = result.optString("message");
                        }
                        response.code = -500;
                        return response;
                    }
                    // On 201 the raw reply is stored first, then the uuid and the auth token from
                    // auth_data, each under its own key.
                    preferences.putString("MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSERoldtest", (String) response.body);
                    // A reply without auth_data makes authData null, so the next line throws. The
                    // catch below then logs the exception and returns null.
                    final JSONObject authData = StringUtils.parseJson((String) response.body).optJSONObject("auth_data");
                    uuid = authData.optString("uuid");
                    preferences.putString("MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSER", uuid);
                    final String authToken = authData.optString("user_auth_token");
                    preferences.putString("MAIN_SKOBBLER_V4_REGISTER_USER_IDGUIDE_MAP_BROWSER2", authToken);
                    // kept where the rest of the program reads the signed-in user
                    app.util2.GuideUtils.saveUserSession(response, SqlDatabase.getInstance(context), context);
                    // response stays the registration's, so handleResponse judges success by it
                    // and not by the guides reply.
                    // the guides list itself reaches ZGUIDE by the next start's download
                    AccountRequests.fetchGuides(context, authToken, uuid);
                }
                catch (Exception e) {
                    // Any exception in this block, including one from session storage or
                    // fetchGuides, discards the response and returns null. handleResponse then
                    // logs that null as a failed sign-up.
                    StringUtils.logException(e, true);
                    return null;
                }
                try {
                    // The analytics user id is set only when a uuid was read.
                    if (!StringUtils.isEmpty(uuid)) {
                        AnalyticsTracker.setUserId(signUpFragment.getContext(), uuid);
                    }
                }
                catch (Exception e) {
                    // a failure to tag the user does not affect the registration
                }
                return response;
            }
            case 3: {
                // Builds its own HttpResponse, whose code comes from the parsed reply rather than
                // from the transport status.
                final HttpResponse response = new HttpResponse();
                final SearchFlightFragment searchFlightFragment = (SearchFlightFragment) this.target;
                final String iataCode = searchFlightFragment.getIataCode();
                final Context context2 = searchFlightFragment.getContext();
                // appId and appKey are read from string resources through readKey and are sent in
                // the query string.
                final String appId = StringUtils.readKey(R.string.FDSKJFDS_sk, R.string.FDSKJFDS_em, R.string.FDSKJFDS_ss, context2);
                final String appKey = StringUtils.readKey(R.string.TEGGG_sk, R.string.TEGGG_em, R.string.TEGGG_ss, context2);
                // The path holds the IATA code, the flight number, and the departure year, month
                // and day as plain ints, so month 3 day 7 appear as /3/7. selectedDate must be set
                // here, which validateInput checks for type 3.
                final String string = TravelListUtils.newBuilder("https://" + ApiConfig.flightScheduleHost + "/flex/schedules/rest/v1/json/flight/", iataCode, "/").append(((EditTextFrameLayout) searchFlightFragment.binding.flightNumberInput).getText().toString()).append("/departing/").append(searchFlightFragment.selectedDate.getYear()).append("/").append(searchFlightFragment.selectedDate.getMonthValue()).append("/").append(searchFlightFragment.selectedDate.getDayOfMonth()).append("?appId=").append(appId).append("&appKey=").append(appKey).append("&utc=false&codeType=iata&extendedOptions=languageCode:").append(AppSettings.getInstance(context2).locale.getLanguage()).append(",useInlinedReferences").toString();
                JSONObject result = null;
                final String reply = (String) LanguageHelper.download(string, 60000, null, false, 60000).content;
                if (!StringUtils.isEmpty(reply)) {
                    result = StringUtils.parseJson(reply);
                }
                // When no JSON is obtained from the reply, the code becomes 404 and the body stays
                // null.
                if (result == null) {
                    response.code = 404;
                }
                else if (result.has("error")) {
                    // The error object becomes the body and its httpStatusCode becomes the code;
                    // optInt yields 0 when that field is missing.
                    final JSONObject error = result.optJSONObject("error");
                    response.body = error;
                    response.code = error.optInt("httpStatusCode");
                }
                else {
                    // Any reply without an error key counts as 200, with the parsed object as
                    // body.
                    response.body = result;
                    response.code = 200;
                }
                return response;
            }
            case 0: {
                final Fragment addAccommodationFragment = (AddAccommodationFragment) this.target;
                Boolean deleted;
                // Without arguments there is no POI id, so nothing is deleted.
                if (addAccommodationFragment.getArguments() == null) {
                    deleted = Boolean.FALSE;
                }
                else {
                    final int poiId = FragmentUtils.getInt(addAccommodationFragment.getArguments(), "ID_POI_KEY");
                    final FragmentActivity activity = addAccommodationFragment.getActivity();
                    final boolean activityGone = FragmentUtils.isActivityGone(activity);
                    boolean removed = false;
                    // Nothing is sent unless the activity is alive and both the local id and its
                    // remote id are positive. Each failed check leaves removed false.
                    if (!activityGone && poiId > 0) {
                        final Context applicationContext = activity.getApplicationContext();
                        final SqlDatabase db = SqlDatabase.getInstance(applicationContext);
                        final int remoteId = PoiQueries.getRemoteId(poiId, db);
                        if (remoteId > 0) {
                            final int mainVoyageId = TripQueries.getMainVoyageId(db);
                            HttpResponse response = null;
                            try {
                                final String format = String.format(Formats.locale, "%s://%s/%d/accommodations/%d", "https",
                                        ApiConfig.host, Integer.valueOf(mainVoyageId), Integer.valueOf(remoteId));
                                final JSONObject headers = new JSONObject();
                                headers.put("Authorization", network.RequestHeaders.authorization(applicationContext));
                                // Sends DELETE with an empty body and the Authorization header
                                // built for the application context.
                                response = HttpClient.request("DELETE", format, headers, "", true, applicationContext);
                            }
                            catch (Throwable e) {
                                // a failed request leaves the accommodation in place
                            }
                            // Only a successful response removes the local row; an error status or
                            // a thrown request leaves it in place.
                            if (HttpResponse.isSuccessful(response)) {
                                SqlDatabase.execute(new UserPoiQueries(poiId), db);
                                removed = true;
                            }
                        }
                    }
                    deleted = removed;
                }
                return deleted;
            }
        }
    }

    /**
     * Disables the sign-up and flight inputs while a request runs, and
     * handleResponse turns them back on. Type 0 only hides the keyboard.
     */
    @Override
    public void disableInput() {
        switch (this.type) {
            default: {
                final SignUpFragment signUpFragment = (SignUpFragment) this.target;
                ((EditTextFrameLayout) signUpFragment.binding.firstNameInput).setEnabled(false);
                ((EditTextFrameLayout) signUpFragment.binding.lastNameInput).setEnabled(false);
                ((EditTextFrameLayout) signUpFragment.binding.emailInput).setEnabled(false);
                ((CheckBox) signUpFragment.binding.optInCheckBox).setEnabled(false);
                ((EditTextViewOnly) signUpFragment.binding.pickerView).setEnabled(false);
                ((EditTextFrameLayout) signUpFragment.binding.nicknameInput).setEnabled(false);
                return;
            }
            case 3: {
                final SearchFlightFragment searchFlightFragment = (SearchFlightFragment) this.target;
                ((EditTextFrameLayout) searchFlightFragment.binding.airlineInput).setEnabled(false);
                ((EditTextFrameLayout) searchFlightFragment.binding.flightNumberInput).setEnabled(false);
                return;
            }
            case 0: {
                ((AddAccommodationFragment) this.target).hideKeyboard();
                return;
            }
        }
    }
}
