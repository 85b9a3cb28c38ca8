/*
 * Checks the expense screens, the expense report, pictures added to a place and the place and
 * picture sync, each started the way a user would reach them, against a stub server and a fresh
 * database. setUp signs in a new account and adds a main voyage; start opens GuidesActivity on a
 * link and keeps it in activity, which openPlace instead points at the guide screen it opens.
 * Forms and dialogs are driven through small helpers that tap by text, choose in the latest list
 * dialog and idle the main looper after each step. Results are read back from the stub's store,
 * its uploaded objects and the local tables.
 */
package expense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.acis.guides.R;
import com.velbevik.view.component.EditTextFrameLayout;
import com.velbevik.view.container.GuidesActivity;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.poi.items.pager.PoiPagerFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.OffsetDateTime;
import java.util.ArrayList;

import app.expenseform.ExpenseFormFragment;
import app.trip.query.TripQueries;
import app.util5.SqlDatabase;
import expenses.ExpenseReportFragment;
import poidetail.PoiDetailFragment;
import prompts.TextInputDialog;
import stubs.server.Store;
import stubs.server.StubServer;
import testsupport.Db;
import testsupport.StubBackend;

/** Expenses, their report and the itinerary upload, from the start (mtrip://expense). */
@RunWith(RobolectricTestRunner.class)
public class ExpensesStartTest {
    /**
     * The main voyage added in setUp; the report test expects its id in the report sent.
     */
    private static final int VOYAGE = 5151;
    private Application app;
    private StubServer server;
    private Store.User user;
    private SqlDatabase db;
    /**
     * The activity under test: set by start, and replaced by the guide activity when openPlace
     * runs.
     */
    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        db = Db.fresh();
        server = StubBackend.start();
        StubBackend.online(app);
        user = StubBackend.signIn(app, "exp" + System.nanoTime() + "@mail.example");
        // Only the voyage id and the main flag are set, which is enough to make VOYAGE the main
        // voyage.
        db.execSQL("INSERT INTO ZTI_TRIPROLE_RELATION (ZVOYAGEID, ZISMAIN) VALUES (?, 1)", new Object[]{VOYAGE});
        db.execSQL("INSERT INTO ZVOYAGE (ZIDMTRIP, ZGROUPID, ZNAME) VALUES (?, 5, 'Oslo')", new Object[]{VOYAGE});
    }

    private View start(String link) {
        // A null link gives a view intent with no data.
        Intent intent = new Intent(Intent.ACTION_VIEW, link == null ? null : Uri.parse(link));
        activity = Robolectric.buildActivity(GuidesActivity.class, intent).setup().get();
        idle();
        return activity.getWindow().getDecorView();
    }

    private ExpenseDialog expenseDialog() {
        // The dialog is looked up by the tag made from its class string; this returns null when it
        // is not shown.
        return (ExpenseDialog) activity.getSupportFragmentManager().findFragmentByTag(ExpenseDialog.class.toString());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Uses the platform text search, which matches text containing the given string, ignoring
     * case, so "64.90 NOK" finds the row that shows that amount.
     */
    private static boolean shows(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /**
     * Clicks the first view found with this text, with no climb to a clickable parent; no match
     * throws from get(0).
     */
    private static void tap(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
    }

    /**
     * A fresh row view from the adapter stands in for the tapped row, and the position doubles as
     * the id.
     */
    private static void chooseInLatestList(int position) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /**
     * Depth-first search that returns the first view of this type, the root included, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Add an expense: the form, with type and payment chosen in its lists and a date. */
    private ExpenseFormFragment openForm() {
        // The form sits two levels down: in the form dialog hosted by ExpenseDialog, then in that
        // dialog's container.
        tap(expenseDialog().requireView(), app.getString(R.string.Add_an_expense));
        ExpenseFormDialog host = (ExpenseFormDialog) expenseDialog().getChildFragmentManager()
                .findFragmentByTag(ExpenseFormDialog.class.toString());
        ExpenseFormFragment form = (ExpenseFormFragment) host.getChildFragmentManager().findFragmentById(R.id.expenseFormContainer);
        // Type and payment take the first entry of their lists and the date is today; currency and
        // amount are left for the test to set.
        choose(form.typeInput, 0);
        choose(form.paymentInput, 0);
        form.onDateSelected(OffsetDateTime.now());
        return form;
    }

    private static void choose(EditTextFrameLayout input, int position) {
        // Clicking the field opens a list dialog, which becomes the latest dialog that
        // chooseInLatestList picks from.
        input.getEditText().performClick();
        idle();
        chooseInLatestList(position);
    }

    private static void save(ExpenseFormFragment form, String amount) {
        form.amountInput.setTextValue(amount);
        // Validation runs on the validate button, so a bad amount or an empty field shows its
        // error instead of saving.
        form.requireView().findViewById(R.id.validateBtn).performClick();
        idle();
    }

    @Test
    public void expensesInTheGuidesCurrenciesShowAndReachTheStubWithTheReceipt() throws Exception {
        // the currencies come with a guide's download
        server.store().currencies.clear();
        // org.json reads these single-quoted, unquoted-key literals; currency ids 2, 3 and 7 are
        // checked later against what the stub receives.
        for (String currency : new String[]{"{id:2,name:'EUR'}", "{id:3,name:'NOK',long_name:'Norwegian krone'}", "{id:7,name:'USD'}"}) {
            server.store().currencies.add(new JSONObject(currency));
        }
        db.execSQL("INSERT INTO ZEXPENSECATEGORIES (ZIDMTRIP, ZNAME) VALUES (4, 'Food')");
        db.execSQL("INSERT INTO ZPAYMENTMODES (ZIDMTRIP, ZNAME) VALUES (6, 'Cash')");
        // openPlace adds the main itinerary and downloads the guide, which brings the currencies
        // with it.
        openPlace();
        int voyage = TripQueries.getMainVoyageId(db);
        start("mtrip://expense");

        ExpenseFormFragment form = openForm();
        // An empty amount must fail first on the amount, before any other field is checked.
        save(form, "");
        assertEquals(app.getString(R.string.The_amount_cannot_be_empty), form.amountInput.getEditText().getError().toString());
        save(form, "64.90");
        // With an amount but no currency chosen, the error moves to the currency field.
        assertEquals(app.getString(R.string.Please_fill_every_fields), form.currencyInput.getEditText().getError().toString());
        form.currencyInput.getEditText().performClick();
        idle();
        assertEquals(3, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
        // Position 1 of the three currencies is NOK, id 3, as the total below shows.
        chooseInLatestList(1);
        // the receipt: a picture chosen on the device
        form.requireView().findViewById(R.id.pictureBtn).performClick();
        idle();
        // Position 1 of the picture choices must start the picker that ACTION_PICK is checked
        // against.
        chooseInLatestList(1);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The picked URI must resolve to real image bytes, so a 4 by 4 PNG is registered as its
        // content.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        save(form, "64.90");
        // The save and the screen refresh happen after the tap, so the total is awaited.
        assertTrue(Db.await(() -> shows(expenseDialog().requireView(), app.getString(R.string.Total) + ": 64.90 NOK")));

        form = openForm();
        // Position 0 of the currency list is EUR, id 2, so this expense shows as 30.00 EUR.
        choose(form.currencyInput, 0);
        save(form, "30");
        assertTrue(Db.await(() -> shows(expenseDialog().requireView(), app.getString(R.string.Total) + ": 30.00 EUR")));
        assertTrue(shows(expenseDialog().requireView(), "64.90 NOK"));

        assertTrue(Db.await(() -> server.store().items(voyage, "expenses").size() == 2));
        for (JSONObject expense : server.store().items(voyage, "expenses").values()) {
            // Expenses are told apart by amount: 64.9 went in NOK with id 3, and 30 in EUR with id
            // 2.
            assertEquals(expense.getDouble("amount") == 64.9 ? 3 : 2, expense.getInt("currency_id"));
        }
        // The receipt must be stored under the user's pictures for the main voyage, with a name
        // starting local_.
        String receipts = "user_pictures/" + user.id + "/voyages/" + voyage + "/local_";
        assertTrue(Db.await(() -> server.store().objects.keySet().stream().anyMatch(key -> key.contains(receipts))));
    }

    @Test
    public void theReportGoesToTheAddressGivenAndABadOneIsRefused() throws Exception {
        start("mtrip://expense");
        tap(expenseDialog().requireView(), app.getString(R.string.Send_expense_report));
        ExpenseReportFragment report = (ExpenseReportFragment) expenseDialog().getChildFragmentManager()
                .findFragmentById(R.id.expenseReportContainer);
        int before = server.store().reports.size();
        // The bad address goes first, then the account's own; only the second may add a report.
        for (String address : new String[]{"not an address", user.email}) {
            tap(report.requireView(), app.getString(R.string.Send_expense_report));
            // The address prompt is the TextInputDialog that the report fragment adds under the
            // tag text_input_32.
            AlertDialog dialog = (AlertDialog) ((TextInputDialog) report.getChildFragmentManager()
                    .findFragmentByTag("text_input_32")).requireDialog();
            find(dialog.getWindow().getDecorView(), EditText.class).setText(address);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        assertTrue(Db.await(() -> server.store().reports.size() == before + 1));
        // The one new report sits at index before, since the bad address added none.
        JSONObject sent = server.store().reports.get(before);
        assertEquals(user.email, sent.getString("email"));
        assertEquals(VOYAGE, sent.getInt("voyage_id"));
    }

    /** A main itinerary; from the start, the held trip's first guide (its content held on the stub) and its place Opera (102). */
    private PoiPagerFragment openPlace() throws Exception {
        // A main itinerary, not yet on the server, for uploads such as the favourite test's to
        // have a trip to go into.
        db.execSQL("INSERT INTO ZTRIP (ZISMAIN, ZISTEMPLATE, ZIDSHARE, ZIDLOCAL, ZNAME, ZSTARTDATE, ZENDDATE, ZCREATEDAT)"
                + " VALUES (1, 0, 0, 'oslo-1', 'Oslo week', 1780000000, 1780500000, 1770000000)");
        StubBackend.holdTrip(user, "Norway");
        StubBackend.holdGuides();
        Activity trip = StubBackend.openTrip("Norway");
        ListView rows = trip.findViewById(R.id.trip_destinations_list);
        // The destinations list fills in after loading, so the test waits for an adapter with at
        // least one row.
        assertTrue(Db.await(() -> rows.getAdapter() != null && rows.getCount() > 0));
        rows.performItemClick(null, 0, 0);
        assertTrue(Db.await(() -> shadowOf(trip).peekNextStartedActivity() != null));
        // The guide screen is built from the intent the trip screen recorded and becomes activity,
        // so later picker results go to it.
        activity = Robolectric.buildActivity(GuideActivity.class, shadowOf(trip).getNextStartedActivity()).setup().get();
        ListView places = activity.findViewById(R.id.guide_places);
        assertTrue(Db.await(() -> places.getCount() == 2));
        // The guide holds two places; position 1 opens the pager on Opera, id 102.
        places.performItemClick(null, 1, 1);
        return (PoiPagerFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content)
                .getChildFragmentManager().findFragmentById(R.id.guide_pager);
    }

    @Test
    public void aPictureAddedToAPlaceIsKeptAndUploaded() throws Exception {
        PoiPagerFragment pager = openPlace();
        tap(pager.requireView(), app.getString(R.string.Details));
        PoiDetailFragment detail = (PoiDetailFragment) pager.getChildFragmentManager()
                .findFragmentByTag(PoiDetailFragment.class.toString());
        tap(detail.requireView(), app.getString(R.string.Add_a_picture));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        Uri picked = Uri.parse("content://media/external/images/media/9");
        // Three arbitrary bytes are enough here, since only the upload of the file is checked.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[]{4, 5, 6}));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        // The key is made from the user id and the place id 102, so the upload must belong to this
        // place.
        String key = "user_pictures/" + user.id + "/picture_102_";
        assertTrue(Db.await(() -> server.store().objects.keySet().stream().anyMatch(k -> k.contains(key))));
        // Adding the picture must also send the itinerary once.
        assertTrue(Db.await(() -> user.itineraries.size() == 1));
    }

    @Test
    public void thePlacesAndPicturesTheServerHoldsAreImported() throws Exception {
        // The stub holds one user place, 4242, with one picture named bench.jpg, for the sync to
        // bring in.
        user.userPois.put(4242, new JSONObject().put("id", 4242).put("name", "Harbour bench").put("pictures",
                new JSONArray().put(new JSONObject().put("user_poi_id", 4242).put("user_id", user.id)
                        .put("image_file_name", "bench.jpg").put("position", 0))));
        tap(openPlace().requireView(), app.getString(R.string.Favorite));
        assertTrue(Db.await(() -> {
            try (Cursor poi = db.rawQuery("SELECT ZNAME, ZDEFAULTIMAGEFILENAME FROM ZPOI WHERE ZIDSHARE=4242", null);
                 Cursor picture = db.rawQuery("SELECT ZALREADYUPLOADED FROM ZPICTURE WHERE ZPOIIDSHARE=4242"
                         + " AND ZIMAGEFILENAME='bench.jpg'", null)) {
                // Only the default image is compared; the row must exist with bench.jpg, and its
                // picture must be marked as already uploaded.
                return poi.moveToFirst() && "bench.jpg".equals(poi.getString(1)) && picture.moveToFirst()
                        && picture.getInt(0) == 1;
            }
        }));
    }

    @Test
    public void aFavouriteSendsTheUploadedPicturesAndRetriesAMissingOne() throws Exception {
        // A place known only locally, ZIDSHARE 0, with two pictures that are not uploaded.
        db.execSQL("INSERT INTO ZPOI (ZIDMTRIP, ZIDSHARE, ZIDLOCAL, ZNAME) VALUES (0, 0, 'bench-1', 'Bench')");
        db.execSQL("INSERT INTO ZPICTURE (ZPOI, ZPOIIDSHARE, ZPOIIDLOCAL, ZUSERID, ZIMAGEFILENAME, ZALREADYUPLOADED)"
                + " VALUES (0, 0, 'bench-1', ?, 'present.jpg', 0), (0, 0, 'bench-1', ?, 'missing.jpg', 0)", new Object[]{user.id, user.id});
        // Only present.jpg gets a local file, so missing.jpg has nothing to send on the first
        // favourite.
        store("present.jpg");
        PoiPagerFragment place = openPlace();
        tap(place.requireView(), app.getString(R.string.Favorite));
        assertTrue(Db.await(() -> user.itineraries.size() == 1));
        // The favourite sent is place 102, the place opened, and only the picture with a file is
        // listed.
        assertEquals(102, user.itineraries.get(0).getJSONArray("user_favorites").getJSONObject(0).getInt("poi_id"));
        JSONArray records = user.itineraries.get(0).getJSONArray("user_poi_pictures");
        assertEquals(1, records.length());
        assertEquals("present.jpg", records.getJSONObject(0).getString("image_file_name"));
        // the import is done: the place's default image is the picture the server holds, stored once
        assertTrue(Db.await(() -> count("SELECT count(*) FROM ZPOI WHERE ZIDSHARE>0 AND ZDEFAULTIMAGEFILENAME='present.jpg'") == 1));
        assertEquals(2, count("SELECT count(*) FROM ZPICTURE"));
        String key = server.store().objects.keySet().stream()
                .filter(k -> k.endsWith("user_pictures/" + user.id + "/present.jpg")).findFirst().get();
        // The uploaded present.jpg is removed from the stub, so a new upload of it would show up
        // again under the same key.
        server.store().objects.remove(key);

        // Once missing.jpg has a file, the second favourite must upload it.
        store("missing.jpg");
        tap(place.requireView(), app.getString(R.string.Favorite));
        assertTrue(Db.await(() -> server.store().objects.keySet().stream()
                .anyMatch(k -> k.endsWith("user_pictures/" + user.id + "/missing.jpg"))));
        // present.jpg must not be uploaded a second time.
        assertFalse(server.store().objects.containsKey(key));
    }

    private static void store(String picture) throws Exception {
        // The file goes where TripQueries.getStoragePath puts a picture of that name, and missing
        // parent folders are created first.
        File file = new File(TripQueries.getStoragePath(RuntimeEnvironment.getApplication(), picture));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
    }

    /**
     * Returns the first column of the first row; the query must return a row, such as a count(*).
     */
    private int count(String sql) {
        try (Cursor cursor = db.rawQuery(sql, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }
}
