/*
 * A dialog showing one flight passed in as JSON text. show stores the text in the arguments, and
 * onCreateDialog parses it again. describe builds the message line by line, using name to prefer
 * an inlined carrier or airport object over a bare code.
 */
package flightdetail;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.acis.guides.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.json.JSONObject;

/**
 * One scheduled flight (a "scheduledFlights" entry of the flight-schedule API, with inlined
 * carrier and airports): carrier and number, departure and arrival airports and local times,
 * terminals.
 */
public class FlightDetailDialog extends DialogFragment {

    public static final String TAG = "flight_detail";

    public static void show(String flightJson, boolean fromList, FragmentManager fragmentManager) {
        // When there is no manager, or its state is already saved, showing would throw, so the
        // dialog is silently skipped.
        if (fragmentManager == null || fragmentManager.isStateSaved()) {
            return;
        }
        FlightDetailDialog dialog = new FlightDetailDialog();
        Bundle args = new Bundle();
        args.putString("KY_DATA", flightJson);
        args.putBoolean("from_list", fromList);
        dialog.setArguments(args);
        dialog.show(fragmentManager, TAG);
    }

    /**
     * Example: {"carrier":{"iata":"XY","name":"Xair"}} with objectKey "carrier" gives "XY - Xair".
     * Without iata the fs code is used, and without a name only the code appears. With no carrier
     * object, the carrierFsCode field is used, or "" when it is absent.
     */
    static String name(JSONObject parent, String objectKey, String codeKey) {
        JSONObject object = parent.optJSONObject(objectKey);
        if (object != null) {
            String code = object.optString("iata", object.optString("fs", ""));
            String name = object.optString("name", "");
            return name.isEmpty() ? code : code + " - " + name;
        }
        return parent.optString(codeKey, "");
    }

    /** The text shown for a flight. */
    public static String describe(JSONObject flight) {
        StringBuilder text = new StringBuilder();
        // Line one holds the carrier and flight number, followed by the departure airport with an
        // optional terminal, its time, the arrival airport with its terminal, and the arrival
        // time. In each time the 'T' becomes a space, so "…T10:30:00" reads "… 10:30:00".
        text.append(name(flight, "carrier", "carrierFsCode")).append(' ').append(flight.optString("flightNumber", "")).append('\n');
        text.append(name(flight, "departureAirport", "departureAirportFsCode"));
        // The terminal is added only when its key is present.
        if (flight.has("departureTerminal")) {
            text.append(" (").append(flight.optString("departureTerminal")).append(')');
        }
        text.append('\n').append(flight.optString("departureTime", "").replace('T', ' ')).append('\n');
        text.append(name(flight, "arrivalAirport", "arrivalAirportFsCode"));
        if (flight.has("arrivalTerminal")) {
            text.append(" (").append(flight.optString("arrivalTerminal")).append(')');
        }
        text.append('\n').append(flight.optString("arrivalTime", "").replace('T', ' '));
        return text.toString();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        JSONObject flight;
        try {
            // Missing or unparsable text falls back to an empty object, so the dialog still opens,
            // with empty fields.
            flight = new JSONObject(requireArguments().getString("KY_DATA", "{}"));
        } catch (org.json.JSONException e) {
            flight = new JSONObject();
        }
        return new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.Flight)
                .setMessage(describe(flight))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
