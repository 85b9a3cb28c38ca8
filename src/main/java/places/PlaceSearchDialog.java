/*
 * A dialog fragment, opened as a child of the requesting fragment, with a search field above a
 * result list. Each text change asks the Places client for autocomplete predictions under the
 * activity's PlacesSession token. The predictions list and the adapter are refilled together, so
 * list positions map to predictions. A tap fetches the chosen place with FIELDS under the same
 * token, reports it to the parent fragment if that fragment accepts the request code, publishes it
 * to the session, and closes the dialog. The client and session are looked up on the activity each
 * time they are needed.
 */
package places;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.acis.guides.R;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import common.PlacePickerCallback;

import fragments.FragmentUtils;

import search.PlacesSearch;
import search.PlacesService;

/**
 * Place search: the typed text is completed by the Places service; the picked place is loaded
 * (name, address, phone, position, UTC offset, address parts), handed to the target fragment
 * with the request code, and published to the activity's PlacesSession.
 */
public class PlaceSearchDialog extends DialogFragment {

    public static final String TAG = "place_search";
    /**
     * Argument keys. The request code, starting text and hint are kept in the fragment's
     * arguments, so they survive recreation.
     */
    private static final String KEY_REQUEST = "request_code";
    private static final String KEY_TEXT = "text";
    private static final String KEY_HINT = "hint";

    /**
     * Only these fields are requested for a picked place, so the Place that receivers get carries
     * only these.
     */
    static final List<Place.Field> FIELDS = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS,
            Place.Field.PHONE_NUMBER, Place.Field.LAT_LNG, Place.Field.UTC_OFFSET, Place.Field.ADDRESS_COMPONENTS);

    /**
     * Kept in the same order as the adapter's rows, so a clicked position indexes the prediction
     * behind that row.
     */
    private final List<AutocompletePrediction> predictions = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    /** Opens the search on the target fragment (which must be a Fragment). */
    public static void show(int requestCode, String text, CharSequence hint, PlacePickerCallback target) {
        // The target is cast to Fragment, so a PlacePickerCallback that is not a Fragment throws
        // ClassCastException.
        Fragment host = (Fragment) target;
        // Skips when the host is detached, when its child manager has saved state, or when a
        // search dialog is already showing. This keeps at most one dialog open per host.
        if (!host.isAdded() || host.getChildFragmentManager().isStateSaved()
                || host.getChildFragmentManager().findFragmentByTag(TAG) != null) {
            return;
        }
        PlacesSession session = (PlacesSession) FragmentUtils.getService(PlacesSession.class, host.requireActivity());
        // Also does nothing while the session reports that it is not interactive.
        if (!session.isInteractive()) {
            return;
        }
        PlaceSearchDialog dialog = new PlaceSearchDialog();
        Bundle args = new Bundle();
        args.putInt(KEY_REQUEST, requestCode);
        args.putString(KEY_TEXT, text);
        args.putCharSequence(KEY_HINT, hint);
        dialog.setArguments(args);
        // The dialog is shown on the host's child fragment manager, which is why loadPlace finds
        // the host through getParentFragment.
        dialog.show(host.getChildFragmentManager(), TAG);
    }

    private PlacesClient client() {
        PlacesService service = (PlacesService) FragmentUtils.getService(PlacesService.class, requireActivity());
        // getSearch(true) must return a PlacesSearch. Its client may be null, and both callers
        // check for that.
        return ((PlacesSearch) service.getSearch(true)).getClient(requireContext());
    }

    private PlacesSession session() {
        return (PlacesSession) FragmentUtils.getService(PlacesSession.class, requireActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        LinearLayout content = new LinearLayout(requireContext());
        content.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels; at density 2.0 the padding is 32 px. The bottom padding stays
        // at 0.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, 0);
        EditText query = new EditText(requireContext());
        query.setSingleLine(true);
        query.setHint(args.getCharSequence(KEY_HINT));
        query.setText(args.getString(KEY_TEXT));
        ListView list = new ListView(requireContext());
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        content.addView(query, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A height of 0 with weight 1 lets the list take all the space left below the field.
        content.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        query.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Searches on every edit, including deleting down to empty, which clears the
                // results.
                findPredictions(s.toString());
            }
        });
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (position < predictions.size()) {
                loadPlace(predictions.get(position).getPlaceId());
            }
        });
        // The starting text was set before the watcher was added, so it did not trigger a search.
        // This call runs that search once.
        if (query.length() > 0) {
            findPredictions(query.getText().toString());
        }
        return new MaterialAlertDialogBuilder(requireContext())
                .setView(content)
                .setNegativeButton(R.string.Cancel, null)
                .create();
    }

    private void findPredictions(String text) {
        PlacesClient client = client();
        // A null client shows a short notice on every attempt and leaves the current list
        // unchanged.
        if (client == null) {
            Toast.makeText(requireContext(), R.string.Place_search_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        // Blank text clears both the predictions and the adapter without sending a request.
        if (text.trim().isEmpty()) {
            predictions.clear();
            adapter.clear();
            return;
        }
        FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                .setQuery(text)
                .setSessionToken(session().getToken())
                .build();
        // Predictions and the later fetch share the session's token, so the service can group them
        // into one session.
        client.findAutocompletePredictions(request).addOnSuccessListener(response -> {
            // A reply that arrives after the dialog is gone is dropped, because the fragment's
            // views and context are no longer available.
            if (!isAdded()) {
                return;
            }
            // The predictions are replaced as a whole, in the same order the adapter rows are
            // added below, which keeps positions aligned.
            predictions.clear();
            predictions.addAll(response.getAutocompletePredictions());
            adapter.clear();
            for (AutocompletePrediction prediction : predictions) {
                // Passing null to getFullText gives the plain text without highlight spans.
                adapter.add(prediction.getFullText(null).toString());
            }
        });
    }

    private void loadPlace(String placeId) {
        PlacesClient client = client();
        if (client == null) {
            return;
        }
        // Read before the request, so the reply handler needs only this captured value.
        final int requestCode = requireArguments().getInt(KEY_REQUEST);
        FetchPlaceRequest request = FetchPlaceRequest.builder(placeId, FIELDS)
                .setSessionToken(session().getToken())
                .build();
        client.fetchPlace(request).addOnSuccessListener(response -> {
            if (!isAdded()) {
                return;
            }
            Place place = response.getPlace();
            Fragment parent = getParentFragment();
            // The parent gets the place only if it implements PlacePickerCallback and accepts this
            // request code. The session receives the place in either case.
            if (parent instanceof PlacePickerCallback && ((PlacePickerCallback) parent).canHandle(requestCode)) {
                ((PlacePickerCallback) parent).onPlaceSelected(requestCode, place);
            }
            session().publish(new PlacesState(place));
            // Allows the reply to close the dialog even if the state was already saved.
            dismissAllowingStateLoss();
        }).addOnFailureListener(e -> {
            // A failed fetch only shows a notice, and the dialog stays open for another pick.
            if (isAdded()) {
                Toast.makeText(requireContext(), R.string.An_error_has_occurred, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
