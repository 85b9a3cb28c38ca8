/*
 * Dialog that imports a trip from a booking code. The button runs importBooking off the main
 * thread, and onImported then either hands the response body to the parent as a fragment result or
 * shows the failure. showImported is static and is run by the receiver of that result. It writes
 * the trip into the database in the background, then reloads or opens the trip screen on the main
 * thread.
 */
package importtrip;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.acis.guides.R;
import com.velbevik.view.travel.trip.activity.TripActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

import app.common.AuthHelper;
import config.ApiConfig;
import dialogs.FragmentHelper;
import network.HttpClient;
import network.HttpResponse;
import screens.SimpleViews;
import tasks.EventBus;

/**
 * Imports a trip by its booking code: POST /v1/travelers/&lt;user&gt;/guides/import/&lt;code&gt;. On success the
 * result (request key = the request code) is sent to the parent and the dialog closes.
 */
public class ImportTripDialog extends FragmentHelper {

    static final String KEY_REQUEST_CODE = "request_code";

    public static void show(int requestCode, FragmentManager fragmentManager) {
        // Every instance uses the same tag, the class's toString. It is passed to dismissByTag
        // before the new dialog is shown under it.
        String tag = ImportTripDialog.class.toString();
        dismissByTag(fragmentManager, tag);
        ImportTripDialog dialog = new ImportTripDialog();
        Bundle args = new Bundle();
        // Carried in the arguments so the result key survives re-creation.
        args.putInt(KEY_REQUEST_CODE, requestCode);
        dialog.setArguments(args);
        dialog.show(fragmentManager, tag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout column = SimpleViews.column(requireContext());
        SimpleViews.title(column, getString(R.string.Import_a_trip));
        SimpleViews.text(column, getString(R.string.Enter_your_booking_code));
        EditText codeInput = new EditText(requireContext());
        codeInput.setSingleLine(true);
        column.addView(codeInput);
        TextView status = SimpleViews.text(column, "");
        SimpleViews.button(column, getString(R.string.Import), v -> {
            String code = codeInput.getText().toString().trim();
            // Whitespace is trimmed first, so a code of only spaces counts as empty.
            if (code.isEmpty()) {
                status.setText(R.string.Enter_your_booking_code);
                return;
            }
            // Disabled until onImported runs, so a second tap cannot send a second request.
            v.setEnabled(false);
            status.setText(R.string.Loading);
            // Taken on the main thread, because requireContext throws once the dialog is detached
            // while the request runs.
            Context context = requireContext().getApplicationContext();
            EventBus.executeInBackground(() -> {
                HttpResponse response = importBooking(context, code);
                // The response is handled on the main thread, where views may be touched.
                EventBus.runOnMain(() -> onImported(response, status, v));
            });
        });
        SimpleViews.button(column, getString(R.string.Close), v -> dismiss());
        return SimpleViews.scroll(column);
    }

    static HttpResponse importBooking(Context context, String code) {
        JSONObject headers = new JSONObject();
        try {
            headers.put("Authorization", network.RequestHeaders.authorization(context));
        } catch (Exception e) {
            common.Utilities.logException(e, false);
        }
        // Locale.US keeps the user id in ASCII digits, and Uri.encode escapes characters in the
        // code that would break the path.
        String url = String.format(Locale.US, "%s://%s/v1/travelers/%d/guides/import/%s", ApiConfig.scheme,
                ApiConfig.host, AuthHelper.getUserId(context), android.net.Uri.encode(code));
        return HttpClient.request("POST", url, headers, "", true, context);
    }

    /**
     * The answer of a good import (the trip's JSON, "voyage_id" its id) becomes the main trip, shown
     * in the trip screen.
     */
    public static void showImported(Bundle result, androidx.fragment.app.FragmentActivity activity) {
        app.util5.SqlDatabase db = app.util5.SqlDatabase.getInstance(activity.getApplicationContext());
        EventBus.executeInBackground(() -> {
            try {
                // A missing "voyage_id" gives 0 from optInt.
                JSONObject trip = new JSONObject(result.getString("body"));
                Object[] id = {trip.optInt("voyage_id")};
                // The comparison is 1 for this voyage's rows and 0 for all others, so at most this
                // trip stays main. It runs before the inserts, so a new trip gets its main flag
                // from the INSERT below.
                db.execSQL("UPDATE ZTI_TRIPROLE_RELATION SET ZISMAIN=(ZVOYAGEID=?)", id);
                // a trip imported before is updated in place
                if (!app.trip.query.TripQueries.voyageExists(trip.optInt("voyage_id"), db)) {
                    // A new trip gets a relation row with role id 1, marked as main, and a voyage
                    // row.
                    db.execSQL("INSERT INTO ZTI_TRIPROLE_RELATION (ZVOYAGEID, ZTRIPROLEID, ZISMAIN) VALUES (?, 1, 1)", id);
                    db.execSQL("INSERT INTO ZVOYAGE (ZIDMTRIP) VALUES (?)", id);
                }
                // Runs for both new and existing trips and writes the JSON into the voyage as a
                // traveler.
                app.trip.query.TripQueries.writeVoyage(trip.optInt("voyage_id"),
                        com.velbevik.dao.model.container.travel.TravelRoles.ROLE_TRAVELER, trip, new android.content.ContentValues(), db);
            } catch (JSONException e) {
                // A body that is not JSON is logged; the trip screen is still opened or reloaded
                // below.
                common.Utilities.logException(e, false);
            }
            EventBus.runOnMain(() -> {
                // An open trip screen is reloaded in place; otherwise a new one is opened.
                if (activity instanceof TripActivity) {
                    ((TripActivity) activity).reload();
                } else {
                    TripActivity.openTrip(false, activity);
                }
            });
        });
    }

    private void onImported(HttpResponse response, TextView status, View button) {
        // The dialog may have been closed while the request ran; without this check,
        // requireArguments and dismiss would fail.
        if (!isAdded()) {
            return;
        }
        button.setEnabled(true);
        if (response.isSuccessful()) {
            Bundle result = new Bundle();
            result.putString("body", response.getBodyText());
            getParentFragmentManager().setFragmentResult(
                    String.valueOf(requireArguments().getInt(KEY_REQUEST_CODE)), result);
            dismiss();
        } else {
            // The status text shows the HTTP code after the failure message, and the button stays
            // enabled for another try.
            status.setText(getString(R.string.Import_failed) + " (" + response.code + ")");
        }
    }
}
