/*
 * Builds an alert dialog that lists the flights in the "scheduledFlights" array of the JSON string
 * passed as the "KY_DATA" argument. Each row's label is FlightDetailDialog.describe's text with
 * its line breaks turned into spaces. Choosing a row opens FlightDetailDialog with that flight's
 * JSON. Missing arguments, a missing array or JSON that will not parse all give an empty list
 * instead of an error.
 */
package flightlist;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.acis.guides.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

import flightdetail.FlightDetailDialog;

/** The flights found by a search ("KY_DATA": the schedule reply); a tap shows one flight. */
public class FlightListDialog extends DialogFragment {

    public FlightListDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        JSONArray flights;
        try {
            String data = getArguments() == null ? null : getArguments().getString("KY_DATA");
            JSONArray array = data == null ? null : new JSONObject(data).optJSONArray("scheduledFlights");
            flights = array == null ? new JSONArray() : array;
        } catch (org.json.JSONException e) {
            flights = new JSONArray();
        }
        // A final copy, so that the click lambda can capture it.
        final JSONArray list = flights;
        CharSequence[] labels = new CharSequence[list.length()];
        for (int i = 0; i < list.length(); i++) {
            JSONObject flight = list.optJSONObject(i);
            // A non-object entry gets an empty label, so label indexes still match the array's
            // indexes.
            labels[i] = flight == null ? "" : FlightDetailDialog.describe(flight).replace('\n', ' ');
        }
        return new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.Select_your_flight)
                .setItems(labels, (d, which) -> {
                    // which is the label's index, and so also the flight's index in list.
                    JSONObject flight = list.optJSONObject(which);
                    if (flight != null) {
                        FlightDetailDialog.show(flight.toString(), true, getParentFragmentManager());
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .create();
    }
}
