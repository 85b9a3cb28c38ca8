/*
 * Drives the app from a deep link into GuidesActivity and checks the trip screen's menu bar, the
 * account chat, trip import by booking code and the support screen's actions, all against a stub
 * backend and a fresh database. Each test seeds rows through mainTrip and ancillary, opens a link
 * with start, then follows the TripActivity that was started or the fragments that were shown.
 * Robolectric records a started activity but does not run it, so tripScreenOpenedBy builds the
 * trip screen from the recorded intent. Views are reached by their shown text through find and
 * tap, and analytics through a count of select_content events.
 */
package com.velbevik.view.travel.trip.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.acis.guides.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.velbevik.view.container.GuidesActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.function.Predicate;

import app.chat.ChatDialog;
import app.chat.ChatFragments;
import app.chat.FullScreenChatDialog;
import app.util.MapAppUtils;
import app.util5.SqlDatabase;
import contactus.ContactDialog;
import expense.ExpenseDialog;
import importtrip.ImportTripDialog;
import preferences.SettingsDialog;
import stubs.server.StubServer;
import testsupport.Db;
import testsupport.StubBackend;
import webview.WebViewDialog;

/** From the start: the trip screen's menu bar, the account chat, the trip import and the support actions. */
@RunWith(RobolectricTestRunner.class)
public class TripMenuBarStartTest {

    /**
     * The Robolectric application for this test; every context the helpers need comes from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private SqlDatabase db;
    /**
     * Id of the account signed in by setUp; the support test expects it inside the approvals URL
     * and the debug upload key.
     */
    private int userId;

    @Before
    public void setUp() throws Exception {
        // The stub server starts and the app is set online before the sign-in, which goes through
        // that backend.
        server = StubBackend.start();
        StubBackend.online(app);
        db = Db.fresh();
        // System.nanoTime makes the address unique per test, so each sign-in gets its own account.
        userId = StubBackend.signIn(app, "bar" + System.nanoTime() + "@mail.example").id;
        // Only the Firebase session is ended here; the screens start with no Firebase user signed
        // in.
        FirebaseAuth.getInstance().signOut();
    }

    /** Main trip 77 of group 5 whose menu holds the entries (title, link, title, link, ...). */
    private void mainTrip(String... entries) throws Exception {
        JSONArray menu = new JSONArray();
        for (int i = 0; i < entries.length; i += 2) {
            menu.put(new JSONObject().put("title", entries[i]).put("icon", "a").put("url", entries[i + 1]));
        }
        // Marks voyage 77 as the main one, which is the voyage the trip screen and its menu bar
        // are built from.
        db.execSQL("INSERT INTO ZTI_TRIPROLE_RELATION (ZVOYAGEID, ZTRIPROLEID, ZISMAIN) VALUES (77, 1, 1)");
        // The trip JSON is stored through MapAppUtils.encryptString, the form in which ZJSON is
        // written here.
        db.execSQL("INSERT INTO ZVOYAGE (ZIDMTRIP, ZGROUPID, ZNAME, ZJSON) VALUES (77, 5, 'Oslo', ?)",
                new Object[]{MapAppUtils.encryptString(app, new JSONObject().put("menu_items", menu).toString())});
    }

    /**
     * Inserts ancillary 9 of the given type and links it to group 5, the group of the voyage
     * mainTrip adds, so that trip's screens can find it; a null affiliate leaves ZAFFILIATE_ID
     * empty.
     */
    private void ancillary(String type, String url, String affiliate) {
        db.execSQL("INSERT INTO ZANCILLARY (ZIDMTRIP, ZTYPE, ZURL, ZISCUSTOM, ZAFFILIATE_ID) VALUES (9, ?, ?, 0, ?)",
                new Object[]{type, url, affiliate});
        db.execSQL("INSERT INTO ZGROUPANCILLARY (ZANCILLARY, ZANCILLARYISCUSTOM, ZGROUPID) VALUES (9, 0, 5)");
    }

    private FragmentActivity start(String link) {
        // The intent names GuidesActivity explicitly and carries the link as its data, as a deep
        // link would.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link), app, GuidesActivity.class);
        // setup() runs create, start and resume, so the link is handled before idling.
        FragmentActivity activity = Robolectric.buildActivity(GuidesActivity.class, intent).setup().get();
        // Runs the tasks posted to the main looper during start-up, such as fragment transactions.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Robolectric only records startActivity, so this waits for GuidesActivity's recorded intent
     * and builds the TripActivity from it by hand.
     */
    private static TripActivity tripScreenOpenedBy(FragmentActivity activity) throws Exception {
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it took, because
        // getNextStartedActivity removes it from the queue.
        assertTrue(Db.await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null));
        return Robolectric.buildActivity(TripActivity.class, next[0]).setup().get();
    }

    /**
     * Matches by class when given a Class and by tag otherwise, such as
     * ChatDialog.class.toString() + "-1"; the loop does not stop early, so the last match in the
     * manager's list is returned, and the assertion fails if Db.await reports no match.
     */
    private static Fragment shown(FragmentActivity activity, Object typeOrTag) throws Exception {
        Fragment[] found = new Fragment[1];
        assertTrue(Db.await(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (typeOrTag instanceof Class ? ((Class<?>) typeOrTag).isInstance(f) : typeOrTag.equals(f.getTag())) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        }));
        return found[0];
    }

    /**
     * Depth-first search in child order that returns the first view, the root included, that
     * passes the test, or null.
     */
    private static View find(View view, Predicate<View> wanted) {
        if (wanted.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), wanted);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Finds the TextView showing exactly this text, then climbs to the nearest ancestor with a
     * click listener, since a label often sits inside a clickable row; the text must be on screen
     * and some ancestor must be clickable, or the search or the cast throws.
     */
    private static void tap(View root, String text) {
        View view = find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Idling after the click lets any dialog or fragment it opens be added before the caller
        // looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Tests read this before and after one tap; the difference is the number of select_content
     * events that tap logged.
     */
    private int selections() {
        return (int) FirebaseAnalytics.getInstance(app).getLoggedEvents().stream()
                .filter(e -> e.name.equals("select_content")).count();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void sixEntriesShowTheBarWithMoreAndTapsOpenTheirScreens() throws Exception {
        mainTrip("Expenses", "mtrip://expense", "Contact", "mtrip://contact", "Share", "mtrip://share",
                "Journal", "mtrip://journal", "About", "mtrip://about_trip", "Settings", "mtrip://settings");
        TripActivity trip = tripScreenOpenedBy(start("mtrip://load_guides"));
        View bar = trip.findViewById(R.id.trip_menu_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Six entries give five children, and child 4 holds the More button tapped below.
        assertEquals(5, ((ViewGroup) bar).getChildCount());
        Bitmap bitmap = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(bitmap));
        // The rendered bar is written to target/trip_menu_bar.png for a person to look at; no
        // assertion reads it.
        try (FileOutputStream out = new FileOutputStream("target/trip_menu_bar.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        tap(((ViewGroup) bar).getChildAt(4), trip.getString(R.string.More));
        int before = selections();
        // The More popup is the newest window, so the last root view name belongs to it.
        String[] windows = WindowManagerGlobal.getInstance().getViewRootNames();
        ListView popup = (ListView) find(WindowManagerGlobal.getInstance().getRootView(windows[windows.length - 1]),
                v -> v instanceof ListView);
        // Clicks position 1 of the popup list, with no row view and id 5, which the next line
        // expects to open SettingsDialog.
        popup.performItemClick(null, 1, 5);
        shown(trip, SettingsDialog.class);
        assertEquals(before + 1, selections());
        // Settings opens as a dialog in the trip screen, so no further activity may be started.
        assertNull(shadowOf(trip).getNextStartedActivity());
        // Expenses is tapped on the bar itself, not through More.
        tap(bar, "Expenses");
        shown(trip, ExpenseDialog.class);
    }

    @Test
    public void bookNewTripTapIsOneSelection() throws Exception {
        mainTrip("Book", "mtrip://book_new_trip");
        // The booking_page ancillary is the source of the URL the Book entry opens.
        ancillary("booking_page", "https://book.example/new", null);
        TripActivity trip = tripScreenOpenedBy(start("mtrip://load_guides"));
        int before = selections();
        tap(trip.findViewById(R.id.trip_menu_bar), "Book");
        assertEquals("https://book.example/new", shown(trip, WebViewDialog.class).requireArguments().getString("url"));
        // One tap must log exactly one select_content event.
        assertEquals(before + 1, selections());
    }

    @Test
    public void accountChatOpensAfterTheChatSignInOnFirstUse() throws Exception {
        // An empty menu still makes a main trip in group 5, which the ancillary of the next line
        // is linked to.
        mainTrip();
        ancillary("zendesk_chat_account", "https://zendesk.example", "acc-9");
        FragmentActivity activity = start("mtrip://zendesk_chat_account");
        // The chat is found by its tag, the ChatDialog class string with a -zendesk suffix, and
        // must carry the account channel.
        Fragment chat = shown(activity, chatui.ChatDialog.class.toString() + "-zendesk");
        assertEquals("zendesk_account", chat.requireArguments().getString(chatui.ChatDialog.KEY_CHANNEL));
    }

    @Test
    public void importWithAKnownBookingCodeShowsTheTripAndAgainUpdatesIt() throws Exception {
        // The same booking object is renamed before each pass of the loop, so the second import is
        // expected to show the new name.
        JSONObject booking = new JSONObject().put("voyage_id", 90);
        server.store().addBooking("LIS42", booking);
        for (String name : new String[]{"Lisbon", "Lisboa"}) {
            booking.put("name", name);
            FragmentActivity activity = start("mtrip://import_trip");
            View dialog = shown(activity, ImportTripDialog.class).requireView();
            ((EditText) find(dialog, v -> v instanceof EditText)).setText("lis42");
            tap(dialog, activity.getString(R.string.Import));
            TripActivity trip = tripScreenOpenedBy(activity);
            // The title can be filled after the screen opens, so it is awaited.
            assertTrue(Db.await(() -> name.equals(((TextView) trip.findViewById(R.id.trip_title)).getText().toString())));
        }
        // After two imports of voyage 90 there must still be one voyage row and one role row, so
        // the second import updates the trip instead of adding it again.
        assertEquals(1, DatabaseUtils.longForQuery(db.getDatabase(), "SELECT count(*) FROM ZVOYAGE WHERE ZIDMTRIP=90", null));
        assertEquals(1, DatabaseUtils.longForQuery(db.getDatabase(), "SELECT count(*) FROM ZTI_TRIPROLE_RELATION WHERE ZVOYAGEID=90", null));
    }

    @Test
    public void supportScreenRunsTheChatAndDebugActions() throws Exception {
        mainTrip();
        ancillary("booking_page", "https://book.example/page", null);
        // Group 5's contacts hold one group_chat entry, which the support screen shows as the
        // label tapped next.
        db.execSQL("INSERT INTO ZGROUPINFO (ZGROUPID, ZNAME, ZGROUPCONTACTS) VALUES (5, 'Agency', ?)",
                new Object[]{"[{\"type\":\"group_chat\",\"value\":\"https://group.example/5\"}]"});
        FragmentActivity activity = start("mtrip://contact");
        View screen = shown(activity, ContactDialog.class).requireView();
        tap(screen, "group chat: https://group.example/5");
        // Each chat dialog is found by its class string plus a suffix, and must carry the URL it
        // was opened for.
        assertEquals("https://group.example/5", shown(activity, ChatDialog.class.toString() + "-1")
                .requireArguments().getString(ChatFragments.ARG_GROUP_URL));
        tap(screen, activity.getString(R.string.Booking_page_chat));
        assertEquals("https://book.example/page", shown(activity, FullScreenChatDialog.class.toString() + "-1")
                .requireArguments().getString(ChatFragments.ARG_URL));
        tap(screen, activity.getString(R.string.Voyage_approvals));
        // The approvals URL is built for the signed-in traveller, so it must contain that user's
        // id.
        assertTrue(shown(activity, FullScreenChatDialog.class.toString()).requireArguments()
                .getString(ChatFragments.ARG_URL).contains("/travelers/" + userId + "/voyage_approvals"));
        tap(screen, activity.getString(R.string.Send_debug_info));
        // The debug upload is awaited as a key on the stub's storage that starts with the
        // debug_info prefix and the user id.
        assertTrue(Db.await(() -> server.store().objects.keySet().stream()
                .anyMatch(k -> k.startsWith("cdn.storage.example/debug_test/debug_info_41_" + userId + "_"))));
    }
}
