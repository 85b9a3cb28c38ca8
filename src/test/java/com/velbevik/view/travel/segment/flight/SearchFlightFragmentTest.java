/*
 * Tests the flight search form reached through the add-items deep link and the add-items dialog's
 * Add flight entry. searchFor fills the airline (tag and text, as the picker does), the number and
 * the date, then clicks validate. The stub server, started by each test beforehand, holds
 * schedules, airlines and logo files. Results show as dialogs, which awaitDialog polls for by
 * text. Other tests cover logo versus fallback icon, a recreated view, and the generic error for
 * an unknown flight.
 */
package com.velbevik.view.travel.segment.flight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.acis.guides.R;
import com.velbevik.view.container.GuidesActivity;
import com.velbevik.view.component.EditTextFrameLayout;
import com.velbevik.view.component.police.TextViewStyleBase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import flightdetail.FlightDetailDialog;
import stubs.server.StubServer;
import testsupport.Db;
import testsupport.StubBackend;
import topbar.TopBarBinding;
import voyageitems.AddVoyageItemsDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchFlightFragmentTest {

    /** The start with mtrip://add_voyage_items, then "Add flight", then airline, number and date. */
    private SearchFlightFragment searchFor(String airline, String number) throws Exception {
        // open() does not start the stub server, so each test calls StubBackend.start before this.
        SearchFlightFragment search = open();
        EditTextFrameLayout airlineET = (EditTextFrameLayout) search.binding.airlineET;
        airlineET.setTag(R.id.IATA_KEY, airline); // what the airline picker leaves
        airlineET.setTextValue(airline);
        ((EditTextFrameLayout) search.binding.flightNumberET).setTextValue(number);
        // The date goes straight into the callback, bypassing the picker UI; midnight UTC is used.
        search.onDateSelected(OffsetDateTime.of(2027, 3, 7, 0, 0, 0, 0, ZoneOffset.UTC));
        TextViewStyleBase validate = (TextViewStyleBase) ((TopBarBinding) search.binding.topBarInc).validateBtn;
        // Asserting that validate is enabled makes a missing field fail here rather than as a
        // click that does nothing.
        assertTrue(validate.isEnabled());
        validate.performClick();
        return search;
    }

    /** The start with mtrip://add_voyage_items, then "Add flight". */
    private SearchFlightFragment open() throws Exception {
        // This only marks the app online; the server must already be running.
        StubBackend.online(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mtrip://add_voyage_items"),
                RuntimeEnvironment.getApplication(), GuidesActivity.class);
        GuidesActivity activity = Robolectric.buildActivity(GuidesActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment items = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(AddVoyageItemsDialog.class.toString());
        ArrayList<View> found = new ArrayList<>();
        items.requireView().findViewsWithText(found, activity.getString(R.string.Add_flight), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The flight form lives in the add-items dialog's own child container, not in a separate
        // dialog.
        return (SearchFlightFragment) items.getChildFragmentManager().findFragmentById(R.id.voyageItemsContainer);
    }

    private static boolean latestDialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog or no dialog at all counts as not showing.
        if (dialog == null || !dialog.isShowing()) {
            return false;
        }
        ArrayList<View> found = new ArrayList<>();
        // Only the latest dialog is searched, so an older dialog holding the same text does not
        // satisfy the check.
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    private static void awaitDialog(String text) throws InterruptedException {
        // Up to 200 rounds of 50 ms, idling the main looper between checks; the assertion message
        // names the text that was expected.
        for (int i = 0; i < 200 && !latestDialogShows(text); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("dialog showing " + text, latestDialogShows(text));
    }

    @Test
    public void aScheduledFlightOpensItsDetail() throws Exception {
        StubServer server = StubBackend.start();
        // This schedule entry matches the carrier and number that searchFor enters; its times are
        // local strings, which the detail shows as given.
        server.addFlight(new JSONObject().put("carrierFsCode", "TP").put("flightNumber", "1350")
                .put("departureAirportFsCode", "LIS").put("arrivalAirportFsCode", "LHR")
                .put("departureTime", "2027-03-07T08:15:00.000").put("arrivalTime", "2027-03-07T11:00:00.000"));
        SearchFlightFragment search = searchFor("TP", "1350");
        // The detail dialog's text joins carrier and number with a space.
        awaitDialog("TP 1350");

        assertNotNull(search.getChildFragmentManager().findFragmentByTag(FlightDetailDialog.TAG));
        assertTrue(latestDialogShows("2027-03-07 08:15:00.000"));
        // The airline field is still enabled after a successful search.
        assertTrue(((EditTextFrameLayout) search.binding.airlineET).isEnabled());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "h900dp") // a phone's height: the airline list below the buttons has room
    public void thePickedAirlineShowsItsLogoElseTheIconAndItsClearHidesTheLogo() throws Exception {
        StubServer server = StubBackend.start();
        // Both airlines are listed, but a logo file is stored only for the first one.
        server.store().airlines.add(new JSONObject("{iata:'SK',name:'SAS'}"));
        server.store().airlines.add(new JSONObject("{iata:'DY',name:'Norwegian'}"));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 2×2 image written as real PNG bytes, so the logo decodes.
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        server.store().objects.put("airlines/SK.png", png.toByteArray());
        SearchFlightFragment search = open();
        // The airline without a logo is picked first and the one with a logo second, so both the
        // icon and the logo image are reached.
        for (String airline : new String[]{"DY - Norwegian", "SK - SAS"}) {
            // Each pick starts from a cleared field before the airline list is opened again.
            search.binding.airlineET.clear();
            search.binding.airlineET.performClick();
            ArrayList<View> rows = new ArrayList<>();
            assertTrue(Db.await(() -> {
                // The search fills rows as a side effect, and the click below uses what it found.
                search.requireView().findViewsWithText(rows, airline, View.FIND_VIEWS_WITH_TEXT);
                return !rows.isEmpty();
            }));
            rows.get(0).performClick();
            // Only the airline whose code has a stored logo file should show the image.
            boolean logo = airline.startsWith("SK");
            // Exactly one of the logo image and the fallback icon may be visible at a time.
            assertTrue(airline, Db.await(() -> search.binding.airlineIconIV.getVisibility() == (logo ? View.VISIBLE : View.GONE)
                    && search.binding.airlineIconITV.getVisibility() == (logo ? View.GONE : View.VISIBLE)));
        }
        ArrayList<View> clear = new ArrayList<>();
        // The clear control is found by its content description, not its text.
        search.binding.airlineET.findViewsWithText(clear, "clear", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        clear.get(0).performClick();
        // Clearing must hide the logo again and bring back the fallback icon.
        assertTrue(search.binding.airlineIconIV.getVisibility() == View.GONE
                && search.binding.airlineIconITV.getVisibility() == View.VISIBLE);
    }

    @Test
    public void aRecreatedViewStillFollowsTheAirline() throws Exception {
        StubBackend.start();
        SearchFlightFragment search = open();
        // Detaching and reattaching destroys and recreates the fragment's view, so the binding
        // must point at new views with their listeners set again.
        search.getParentFragmentManager().beginTransaction().detach(search).commitNow();
        search.getParentFragmentManager().beginTransaction().attach(search).commitNow();
        // The binding is read after the reattach to get the recreated field.
        EditTextFrameLayout airlineET = search.binding.airlineET;
        airlineET.setTag(R.id.IATA_KEY, "TP");
        airlineET.setTextValue("TP");
        // The flight-number group appears once an airline is set, which proves the new field is
        // observed.
        assertEquals(View.VISIBLE, search.binding.flightNumberGroup.getVisibility());
    }

    @Test
    public void anUnknownFlightGivesTheGenericError() throws Exception {
        StubBackend.start();
        // No flight is added to the server, so the search has nothing to find.
        SearchFlightFragment search = searchFor("TP", "9999");
        // The schedule API answers an unknown flight with an empty 404, which the search reports
        // with the generic error.
        awaitDialog(app.util.MapAppUtils.getErrorMessage(RuntimeEnvironment.getApplication()));

        // An error must not leave a detail dialog behind.
        assertNull(search.getChildFragmentManager().findFragmentByTag(FlightDetailDialog.TAG));
    }
}
