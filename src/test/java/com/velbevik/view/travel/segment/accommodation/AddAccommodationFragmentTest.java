/*
 * Walks the add-accommodation flow the way a user would. The add-items deep link starts the
 * activity. The add-items dialog's Add accommodation entry is clicked, and the form is taken from
 * the accommodation dialog's child manager. A place is passed straight to onPlaceSelected and the
 * form is submitted. One test adds a main trip row so the stub server stores the item under that
 * trip. The other leaves none and expects an error toast with the dialog still open. Results
 * arrive later, so await polls with short sleeps while idling the main looper.
 */
package com.velbevik.view.travel.segment.accommodation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.acis.guides.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.AddressComponent;
import com.google.android.libraries.places.api.model.Place;
import com.velbevik.view.container.GuidesActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import accommodation.AddAccommodationDialog;
import app.common.AuthHelper;
import app.util5.SqlDatabase;
import stubs.server.StubServer;
import testsupport.StubBackend;
import voyageitems.AddVoyageItemsDialog;

@RunWith(RobolectricTestRunner.class)
public class AddAccommodationFragmentTest {

    /** The start with mtrip://add_voyage_items, then "Add accommodation": the form in its dialog. */
    private AddAccommodationFragment openForm(FragmentManager[] fm) throws Exception {
        StubBackend.start();
        StubBackend.online(RuntimeEnvironment.getApplication());
        AuthHelper.setToken(RuntimeEnvironment.getApplication(), "token-acco");
        // The database stays open across tests: no main trip unless a test adds one.
        SqlDatabase.getInstance(RuntimeEnvironment.getApplication()).execSQL("DELETE FROM ZTI_TRIPROLE_RELATION");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mtrip://add_voyage_items"),
                RuntimeEnvironment.getApplication(), GuidesActivity.class);
        GuidesActivity activity = Robolectric.buildActivity(GuidesActivity.class, intent).setup().get();
        // The deep link shows the add-items dialog through posted work, so the looper must run
        // before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        fm[0] = activity.getSupportFragmentManager();
        // Dialogs are tagged with their class's toString, so the same string finds them here.
        DialogFragment items = (DialogFragment) fm[0].findFragmentByTag(AddVoyageItemsDialog.class.toString());
        ArrayList<View> found = new ArrayList<>();
        items.requireView().findViewsWithText(found, activity.getString(R.string.Add_accommodation), View.FIND_VIEWS_WITH_TEXT);
        // The first view whose text matches is clicked; the test fails here if none is found.
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) fm[0].findFragmentByTag(AddAccommodationDialog.class.toString());
        assertNotNull(dialog);
        // The form is a child of the dialog, not of the activity, so it is looked up in the
        // dialog's own child manager.
        return (AddAccommodationFragment) dialog.getChildFragmentManager().findFragmentById(R.id.addAccommodationContainer);
    }

    private static void pickHotelAndAdd(AddAccommodationFragment form) {
        // These values come back in the saved item checked below: the name, and the locality
        // component's "Lisbon" as the city.
        form.onPlaceSelected(1437, new Place("p1", "Hotel Lisboa", "Rua Augusta 1", "+351 21 000", new LatLng(38.71, -9.14),
                60, Collections.singletonList(new AddressComponent("Lisbon", "locality"))));
        // Validation is enabled once a place is set; asserting it makes a missing place fail here
        // rather than as a click that does nothing.
        assertTrue(form.validateBtn.isEnabled());
        form.reservationET.setTextValue("RES-42");
        form.validateBtn.performClick();
    }

    /**
     * Up to 200 rounds of 50 ms, about 10 seconds, idling the main looper each round; the final
     * assert fails the test if the condition never held.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void addingAnAccommodationSavesItOnTheServerAndCloses() throws Exception {
        StubServer server = StubBackend.start();
        FragmentManager[] fm = new FragmentManager[1];
        AddAccommodationFragment form = openForm(fm);
        // This is inserted after openForm, because openForm deletes all relation rows; 4711 is the
        // trip id the saved item is then read under.
        SqlDatabase.getInstance(RuntimeEnvironment.getApplication())
                .execSQL("INSERT INTO ZTI_TRIPROLE_RELATION (ZISMAIN, ZVOYAGEID) VALUES (1, 4711)");
        pickHotelAndAdd(form);
        Map<Integer, JSONObject> saved = server.store().items(4711, "accommodations");
        // The dialog is removed once the save succeeds, so waiting for that comes before the saved
        // fields are checked.
        await(() -> fm[0].findFragmentByTag(AddAccommodationDialog.class.toString()) == null);

        assertEquals(1, saved.size());
        JSONObject hotel = saved.values().iterator().next();
        assertEquals("Hotel Lisboa", hotel.getString("name"));
        assertEquals("RES-42", hotel.getString("reservation_number"));
        assertEquals("Lisbon", hotel.getString("city"));
        // The stored offset is compared exactly, with a delta of 0.
        assertEquals(1.0, hotel.getDouble("utc_offset"), 0);
        assertEquals(38.71, hotel.getDouble("latitude"), 1e-9);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.The_accommodation_has_been_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAMainTripTheServerRefusesAndTheFormStaysOpen() throws Exception {
        FragmentManager[] fm = new FragmentManager[1];
        AddAccommodationFragment form = openForm(fm);
        pickHotelAndAdd(form);
        // The place field being enabled again is the sign awaited here that the refused save has
        // come back.
        await(() -> form.depCityET.isEnabled());

        assertNotNull(fm[0].findFragmentByTag(AddAccommodationDialog.class.toString()));
        assertEquals(form.getString(R.string.An_error_has_occurred), ShadowToast.getTextOfLatestToast());
    }
}
