/*
 * Drives TripQueries.handleMenuItem with menu links on a launched GuidesActivity and checks what
 * each link does. The checks cover which dialog fragment is shown and with what arguments, which
 * activity or external intent is started, which analytics event is logged, and which server page
 * opens. A stub backend serves network calls and is marked online, and a fresh user is signed in.
 * The app's SQLite singleton is used directly to seed the main voyage and its ancillaries.
 * Background work is awaited by polling while idling the main looper, since results arrive there.
 */
package app.trip.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.chat.TravellerOverviewDialogs;
import app.common.AuthHelper;
import app.util5.SqlDatabase;
import bookingoptions.BookingOptionsDialog;
import chatui.ChatDialog;
import com.velbevik.view.container.GuidesActivity;
import contactus.ContactDialog;
import documents.GuideDocumentsDialog;
import expense.ExpenseDialog;
import importtrip.ImportTripDialog;
import preferences.SettingsDialog;
import share.ShareDialog;
import stubs.server.Store;
import stubs.server.StubServer;
import testsupport.StubBackend;
import tripcontact.TripContactDialog;
import trips.DeepLinkMessage;
import vcc.VccDialog;
import voyageitems.AddVoyageItemsDialog;
import webview.WebViewDialog;

/** The launch link / menu entries through TripQueries.handleMenuItem, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class MenuLinksTest {

    private StubServer server;
    private GuidesActivity activity;
    private SqlDatabase db;

    @Before
    public void setUp() throws Exception {
        server = StubBackend.start();
        StubBackend.online(RuntimeEnvironment.getApplication());
        // Firebase is signed out so that the chat tests can observe the sign-in that chat links
        // start.
        FirebaseAuth.getInstance().signOut();
        StubBackend.signIn(RuntimeEnvironment.getApplication(), "links" + System.nanoTime() + "@mail.example");
        activity = Robolectric.buildActivity(GuidesActivity.class).setup().get();
        // Drains the work the activity posted during setup before any link is opened.
        shadowOf(Looper.getMainLooper()).idle();
        db = SqlDatabase.getInstance(activity);
    }

    private void open(String title, String link) {
        // Every link is sent with message id 7; the article test depends on that id.
        TripQueries.handleMenuItem(false, new DeepLinkMessage(7, title, link), activity);
        // Idling runs the fragment transactions and tasks the handler queued on the main looper,
        // so synchronous results are visible right after open.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 750 × 20 ms, about 15 s, idling the main looper each round so that
        // results posted by background network calls are delivered. On timeout it simply returns,
        // and the caller's assertion then fails.
        for (int i = 0; i < 750 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Returns the first top-level fragment of the type, or null; child fragments are not searched.
     */
    private Fragment shown(Class<?> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        return null;
    }

    private Fragment awaitShown(Class<?> type) throws InterruptedException {
        await(() -> shown(type) != null);
        return shown(type);
    }

    /**
     * Counts top-level fragments of the type, which catches a dialog shown twice.
     */
    private int count(Class<?> type) {
        int n = 0;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            n += type.isInstance(f) ? 1 : 0;
        }
        return n;
    }

    private Intent nextStarted() throws InterruptedException {
        // A one-slot array lets the lambda keep the intent. getNextStartedActivity consumes each
        // launch, so successive calls see successive launches.
        Intent[] holder = new Intent[1];
        await(() -> (holder[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return holder[0];
    }

    private Store.User signIn() {
        // Creates a server-side user whose id and token are stored through AuthHelper, for links
        // that call the backend as that user.
        Store.User user = server.store().addUser("nav" + System.nanoTime() + "@mail.example", "password1");
        AuthHelper.setUserId(activity, user.id);
        AuthHelper.setToken(activity, user.token);
        return user;
    }

    /** Main voyage 77 in group 5, with an ancillary of the type and URL. */
    private void mainVoyage(String ancillaryType, String url) {
        // SqlDatabase is a process-wide singleton: rows of earlier tests are still there
        for (String table : new String[]{"ZTI_TRIPROLE_RELATION", "ZVOYAGE", "ZANCILLARY", "ZGROUPANCILLARY"}) {
            db.execSQL("DELETE FROM " + table);
        }
        db.execSQL("INSERT INTO ZTI_TRIPROLE_RELATION (ZVOYAGEID, ZISMAIN) VALUES (77, 1)");
        db.execSQL("INSERT INTO ZVOYAGE (ZIDMTRIP, ZGROUPID, ZNAME, ZDESCRIPTION) VALUES (77, 5, 'Oslo', 'Fjords')");
        if (ancillaryType != null) {
            // Ancillary 9 is tied to the voyage's group 5 through ZGROUPANCILLARY, with the custom
            // flag 0 on both rows.
            db.execSQL("INSERT INTO ZANCILLARY (ZIDMTRIP, ZTYPE, ZURL, ZISCUSTOM) VALUES (9, ?, ?, 0)",
                    new Object[]{ancillaryType, url});
            db.execSQL("INSERT INTO ZGROUPANCILLARY (ZANCILLARY, ZANCILLARYISCUSTOM, ZGROUPID) VALUES (9, 0, 5)");
        }
    }

    private static String url(Fragment f) {
        return f.requireArguments().getString("url");
    }

    @Test
    public void everySelectionIsLoggedAndIgnoredLinksOpenNothing() {
        // A link the handler ignores still logs select_content, with the title as both item id and
        // item name.
        open("Zoho", "mtrip://zoho_messager?x=1");
        List<FirebaseAnalytics.LoggedEvent> events = FirebaseAnalytics.getInstance(activity).getLoggedEvents();
        FirebaseAnalytics.LoggedEvent last = events.get(events.size() - 1);
        assertEquals("select_content", last.name);
        assertEquals("Zoho", last.params.getString("item_id"));
        assertEquals("Zoho", last.params.getString("item_name"));
        assertEquals("menu_item", last.params.getString("item_category"));
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void dialogLinksShowTheirDialogOnce() {
        Object[][] cases = {
                {"mtrip://vcc", VccDialog.class}, {"mtrip://import_trip", ImportTripDialog.class},
                {"mtrip://contact", ContactDialog.class}, {"mtrip://trip_contact", TripContactDialog.class},
                {"mtrip://expense", ExpenseDialog.class}, {"mtrip://and_doc", GuideDocumentsDialog.class},
                {"mtrip://booking_options", BookingOptionsDialog.class},
                {"mtrip://add_voyage_items", AddVoyageItemsDialog.class},
        };
        for (Object[] c : cases) {
            // Each link is opened twice; only one dialog of its type may result, and it must be
            // showing.
            open("Item", (String) c[0]);
            open("Item", (String) c[0]);
            assertEquals((String) c[0], 1, count((Class<?>) c[1]));
            assertTrue((String) c[0], ((DialogFragment) shown((Class<?>) c[1])).getDialog().isShowing());
        }
        // ImportTripDialog carries its request code in its arguments.
        assertEquals(48974686, shown(ImportTripDialog.class).requireArguments().getInt("request_code"));
    }

    @Test
    public void shareLinksChooseSocialNetworksOrNot() {
        open("Share", "mtrip://share_no_social_network");
        assertTrue(shown(ShareDialog.class).requireArguments().getBoolean("no_social_network"));
        // After both share links only one ShareDialog exists, and it carries the second link's
        // flag, false.
        open("Share", "mtrip://share");
        assertEquals(1, count(ShareDialog.class));
        assertFalse(shown(ShareDialog.class).requireArguments().getBoolean("no_social_network"));
    }

    @Test
    public void settingsLinkHostsGeneralSettings() {
        open("Settings", "mtrip://settings");
        Fragment dialog = shown(SettingsDialog.class);
        assertNotNull(dialog);
        boolean hosted = false;
        for (Fragment child : dialog.getChildFragmentManager().getFragments()) {
            // The settings dialog hosts GeneralSettingsFragment among its child fragments.
            hosted |= child instanceof com.velbevik.view.settings.app.GeneralSettingsFragment;
        }
        assertTrue(hosted);
    }

    @Test
    public void guideDocumentsAreTitledWithTheItem() {
        open("Visa papers", "mtrip://guide_documents");
        // The dialog's title argument is the menu item's title.
        assertEquals("Visa papers", shown(GuideDocumentsDialog.class).requireArguments().getString("title"));
    }

    @Test
    public void onlineLinkOfflineShowsNoNetworkAndOpensNothing() {
        // With every network removed, online-only links show the fragment tagged 58600 instead of
        // their dialog or page.
        shadowOf(activity.getSystemService(android.net.ConnectivityManager.class)).clearAllNetworks();
        open("Add", "mtrip://add_voyage_items");
        open("Mitel", "mtrip://mitel_chat");
        assertNull(shown(AddVoyageItemsDialog.class));
        assertNull(shown(WebViewDialog.class));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("58600"));
    }

    @Test
    public void ssoLinkOpensTheSignedInPage() throws Exception {
        Store.User user = signIn();
        open("Certify", "mtrip://certify");
        Fragment page = awaitShown(WebViewDialog.class);
        // The page is the stub server's certify SSO endpoint. It opens with a bearer header
        // carrying the signed-in user's token and a JSON content type.
        assertTrue(url(page), url(page).endsWith(server.hostAndPort() + "/v1/travelers/certify_sso_auth"));
        @SuppressWarnings("unchecked")
        HashMap<String, String> headers = (HashMap<String, String>) page.requireArguments().getSerializable("headers");
        assertEquals("Bearer " + user.token, headers.get("Authorization"));
        assertEquals("application/json", headers.get("Content-Type"));
    }

    @Test
    public void mitelChatShowsTheVoyageChatPage() throws Exception {
        mainVoyage(null, null);
        open("Mitel", "mtrip://mitel_chat");
        // The chat page is addressed by main voyage 77.
        assertTrue(url(awaitShown(WebViewDialog.class)).endsWith("/v1/travelers/mitel_chat?voyage_id=77"));
    }

    @Test
    public void claireChatPutsTheTokenInTheChatUrl() throws Exception {
        signIn();
        // The ancillary URL holds a placeholder after t=.
        mainVoyage("claire_chat", "https://chat.example/claire?t=---claire_token---");
        open("Claire", "mtrip://claire_chat");
        Fragment chat = awaitShown(app.chat.FullScreenChatDialog.class);
        assertNotNull(chat);
        // The handler replaces the placeholder with a chat token issued by the stub server. The
        // store records that token with voyage id 77 as its second colon-separated field.
        String token = url(chat).substring(url(chat).indexOf("t=") + 2);
        assertEquals("77", server.store().chatTokens.get(token).split(":")[1]);
    }

    @Test
    public void bookNewTripOpensTheBookingPage() throws Exception {
        mainVoyage("booking_page", "https://book.example/new");
        open("Book", "mtrip://book_new_trip");
        // The booking_page ancillary URL is opened unchanged.
        assertEquals("https://book.example/new", url(awaitShown(WebViewDialog.class)));
    }

    @Test
    public void tourLeaderAndOverviewShowServerPages() throws Exception {
        mainVoyage(null, null);
        open("Leader", "mtrip://tour_leader");
        // The tour leader chat lives under voyage 77's tracking path.
        assertTrue(url(awaitShown(app.chat.FullScreenChatDialog.class)).endsWith("/77/tracking/chat"));
        Store.User other = server.store().addUser("mate" + System.nanoTime() + "@mail.example", "x");
        other.trips.add(77);
        open("Others", "mtrip://other_travellers_overview");
        await(() -> activity.getSupportFragmentManager().findFragmentByTag(TravellerOverviewDialogs.TAG) != null);
        Fragment overview = activity.getSupportFragmentManager().findFragmentByTag(TravellerOverviewDialogs.TAG);
        assertTrue(url(overview), url(overview).endsWith("/77/other_travellers_overview/page"));
    }

    @Test
    public void obtShowsTheSsoLinkOfTheUser() throws Exception {
        Store.User user = signIn();
        open("OBT", "mtrip://obt");
        await(() -> activity.getSupportFragmentManager().findFragmentByTag(TravellerOverviewDialogs.TAG) != null);
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(TravellerOverviewDialogs.TAG);
        // The OBT page path carries the user's id and token. An event named OBT is logged after
        // the selection event.
        assertTrue(url(dialog).endsWith("/travelers/" + user.id + "/obt_sso_link?token=" + user.token));
        List<FirebaseAnalytics.LoggedEvent> events = FirebaseAnalytics.getInstance(activity).getLoggedEvents();
        assertEquals("OBT", events.get(events.size() - 1).name);
    }

    @Test
    public void chatLinksSignInFirstThenShowTheChat() throws Exception {
        signIn();
        // The first chat link only starts the Firebase sign-in, so no ChatDialog appears yet. Once
        // signed in, the same link shows it.
        open("Chat", "mtrip://chatsdk");
        await(() -> FirebaseAuth.getInstance().getCurrentUser() != null);
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shown(ChatDialog.class));
        open("Chat", "mtrip://chatsdk");
        assertNotNull(shown(ChatDialog.class));
        open("Zendesk", "mtrip://zendesk_chat");
        // The Zendesk chat is added under its own tag, the class string plus -zendesk, with
        // channel zendesk.
        assertEquals("zendesk", activity.getSupportFragmentManager()
                .findFragmentByTag(ChatDialog.class.toString() + "-zendesk").requireArguments().getString("channel"));
    }

    @Test
    public void zendeskAccountChatWithoutItsItemShowsTheErrorCode() throws Exception {
        mainVoyage(null, null);
        // With no matching ancillary on the voyage, a fragment tagged 56600 appears, and its
        // arguments mention (500).
        open("Zendesk", "mtrip://zendesk_chat_account");
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("56600") != null);
        Fragment error = activity.getSupportFragmentManager().findFragmentByTag("56600");
        assertNotNull(error);
        assertTrue(String.valueOf(error.requireArguments()).contains("(500)"));
    }

    @Test
    public void screenLinksStartTheirActivities() throws Exception {
        mainVoyage(null, null);
        // Each screen link starts its activity; nextStarted polls in case the launch comes after
        // background work.
        open("Trip", "mtrip://load_guides");
        assertEquals("com.velbevik.view.travel.trip.activity.TripActivity", nextStarted().getComponent().getClassName());
        open("Agency", "mtrip://agency_info");
        assertTrue(nextStarted().getComponent().getClassName().endsWith("GuideYourAgencyActivity"));
        open("Journal", "mtrip://journal");
        assertTrue(nextStarted().getComponent().getClassName().endsWith("GuideTripJournalTravelActivity"));
        // a second launch within a second counts as a double tap
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        open("About", "mtrip://about_trip");
        Intent about = nextStarted();
        assertTrue(about.getComponent().getClassName().endsWith("GuideAboutYourTripActivity"));
        // The About screen gets the voyage description, Fjords, as KY_TEXT.
        assertEquals("Fjords", about.getStringExtra("KY_TEXT"));
    }

    @Test
    public void externalLinksLeaveTheApp() throws Exception {
        open("WhatsApp", "https://wa.me/4712345678");
        Intent whatsapp = nextStarted();
        assertEquals(Intent.ACTION_VIEW, whatsapp.getAction());
        assertEquals("https://wa.me/4712345678", whatsapp.getDataString());
        open("Concur", "concurmobile://home");
        assertEquals("market://details?id=com.concur.breeze", nextStarted().getDataString());
        open("Deep", "mtrip://deeplink?ap=settings");
        assertEquals("mtrip://settings", nextStarted().getDataString());
        open("Deep", "mtrip://deeplink?x=1");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void articleAndWebLinksOpenTheWebView() {
        open("Article", "mtrip://article/12");
        // The article id in the URL comes from the message id 7 that open sends, not from the 12
        // in the link.
        assertEquals(config.ApiConfig.BASE_URL + "/articles/7", url(shown(WebViewDialog.class)));
        String backendArticle = "https://" + config.ApiConfig.host + "/v1/articles/3";
        open("Article", backendArticle);
        assertEquals(backendArticle, url(shown(WebViewDialog.class)));
        // A backend article URL opens as given, with id -1.
        assertEquals(-1, shown(WebViewDialog.class).requireArguments().getInt("id"));
        open("Web", "https://www.example.org/page");
        assertEquals("https://www.example.org/page", url(shown(WebViewDialog.class)));
        // Other web links also open in the WebViewDialog, with close_on_external set.
        assertTrue(shown(WebViewDialog.class).requireArguments().getBoolean("close_on_external"));
    }

    @Test
    public void messageAgencyIsCountedAndStartsTheChatSignIn() throws Exception {
        signIn();
        open("Agency", "mtrip://message_agency?x");
        List<FirebaseAnalytics.LoggedEvent> events = FirebaseAnalytics.getInstance(activity).getLoggedEvents();
        // The agency link logs Message_agency_agent and then signs in to Firebase for the chat.
        assertEquals("Message_agency_agent", events.get(events.size() - 1).name);
        await(() -> FirebaseAuth.getInstance().getCurrentUser() != null);
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    /** An activity that can show the explore map. */
    public static class MapHostActivity extends GuidesActivity implements map.ExploreMapHost {
        /**
         * Counts openExploreMap calls.
         */
        int opened;

        @Override
        public void openExploreMap() {
            opened++;
        }
    }

    @Test
    public void exploreMapOpensOnlyInAMapHost() {
        // The plain GuidesActivity is not an ExploreMapHost, so the link opens nothing there.
        open("Map", "mtrip://explore_map");
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
        MapHostActivity host = Robolectric.buildActivity(MapHostActivity.class).setup().get();
        // In a host activity, the same link calls openExploreMap exactly once.
        TripQueries.handleMenuItem(true, new DeepLinkMessage(1, "Map", "mtrip://explore_map"), host);
        assertEquals(1, host.opened);
    }

    @Test
    public void mapArgumentsCarryCentreZoomAndMode() {
        // Centre, zoom and mode land under their own keys, with the mode stored as the enum's
        // name.
        Bundle args = TripQueries.createMapArguments(59.9, 10.7, 12, types.MAP_INITIALIZE.FIT_TRIP);
        assertEquals(59.9, args.getDouble("center_latitude_key"), 0);
        assertEquals(10.7, args.getDouble("center_longitude_key"), 0);
        assertEquals(12, args.getInt("com.velbevik.osm.views.zoom"));
        assertEquals("FIT_TRIP", args.getString("MODE_KEY"));
    }

    @Test
    public void fragmentTaskStartsTheLoaderOfItsId() {
        int[] created = {-1};
        loaders.LoadCallback callback = new loaders.LoadCallback() {
            @Override
            public androidx.loader.content.Loader<android.database.Cursor> onCreateLoader(int id, Bundle args) {
                created[0] = id;
                return new androidx.loader.content.Loader<>(activity);
            }

            @Override
            public void onLoadFinished(androidx.loader.content.Loader<android.database.Cursor> loader, android.database.Cursor data) {
            }

            @Override
            public void onLoaderReset(androidx.loader.content.Loader<android.database.Cursor> loader) {
            }
        };
        // runFragmentTask makes the callback's onCreateLoader run with id 42; the bare Loader it
        // returns loads nothing.
        TripQueries.runFragmentTask(42, activity.getSupportFragmentManager(), activity, callback);
        assertEquals(42, created[0]);
    }
}
