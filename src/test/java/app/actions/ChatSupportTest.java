/*
 * Exercises ActionHandler's chat and support kinds, plus chat sign-in, against the server that
 * StubBackend.start() runs. Its Store records users and the chat tokens it issues. setUp creates a
 * user with an email made unique by System.nanoTime, stores that user's id and token, signs
 * FirebaseAuth out, and seeds voyage 501 in group 7 as the main trip. The ancillary helper ties
 * items to that group. Each test runs a kind and then reads the arguments of the dialog found by
 * tag, to see what the handler opened. Sign-in that finishes on other threads is waited for with
 * await, which polls the main looper.
 */
package app.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.acis.guides.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.velbevik.view.container.GuidesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.chat.ChatDialog;
import app.chat.ChatFragments;
import app.chat.FullScreenChatDialog;
import app.common.AuthHelper;
import app.trip.data.TripQueries;
import app.ui.MultiCallback;
import app.util5.SqlDatabase;
import chatsdk.ChatSdk;
import dialogs.DialogHelper;
import stubs.server.Store;
import stubs.server.StubServer;
import testsupport.StubBackend;
import trips.DeepLinkMessage;
import webview.WebViewDialog;

/** The chat and support actions (ActionHandler kinds, chat sign-in) against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ChatSupportTest {

    /**
     * This voyage id is shared by the seeded rows and the URL asserts, and it appears in issued
     * chat tokens as userId:501.
     */
    private static final int VOYAGE = 501;
    private StubServer server;
    private Store.User user;
    private FragmentActivity activity;
    private SqlDatabase db;

    @Before
    public void setUp() throws Exception {
        server = StubBackend.start();
        activity = Robolectric.buildActivity(GuidesActivity.class).setup().get();
        StubBackend.online(activity);
        testsupport.Db.fresh();
        // The handle the tests write through is taken from SqlDatabase.getInstance(activity), not
        // from the value Db.fresh() returns.
        db = SqlDatabase.getInstance(activity);
        user = server.store().addUser("chat" + System.nanoTime() + "@mail.example", "password1");
        AuthHelper.setUserId(activity, user.id);
        AuthHelper.setToken(activity, user.token);
        // Starting signed out means each chat sign-in has to go through the backend token and
        // cannot reuse an earlier session.
        FirebaseAuth.getInstance().signOut();
        db.execSQL("INSERT INTO ZVOYAGE (ZIDMTRIP, ZGROUPID) VALUES (" + VOYAGE + ", 7)");
        db.execSQL("INSERT INTO ZTI_TRIPROLE_RELATION (ZVOYAGEID, ZISMAIN) VALUES (" + VOYAGE + ", 1)");
    }

    /**
     * Inserts a non-custom ancillary item and links it to group 7, the seeded voyage's group, with
     * ZANCILLARYISCUSTOM 0 to match. affiliate may be null or "".
     */
    private void ancillary(int id, String type, String url, String affiliate) {
        db.execSQL("INSERT INTO ZANCILLARY (ZIDMTRIP, ZTYPE, ZISCUSTOM, ZURL, ZAFFILIATE_ID) VALUES (?, ?, 0, ?, ?)",
                new Object[]{id, type, url, affiliate});
        db.execSQL("INSERT INTO ZGROUPANCILLARY (ZANCILLARY, ZANCILLARYISCUSTOM, ZGROUPID) VALUES (?, 0, 7)", new Object[]{id});
    }

    /** Runs the task's steps as execute() does: doInBackground's result handed to onPostExecute on the main thread. */
    private Object run(int kind) {
        ActionHandler handler = new ActionHandler(kind, activity);
        handler.onPreExecute();
        Object result = handler.doInBackground();
        handler.onPostExecute(result);
        // Idling also commits pending fragment transactions, so the dialogs shown by onPostExecute
        // can be found by tag straight away.
        idle();
        return result;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    private Bundle dialogArgs(String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Returns null when no fragment has the tag. requireArguments throws if the fragment has
        // no arguments.
        return fragment == null ? null : fragment.requireArguments();
    }

    /**
     * Polls at most 300 times with a 20 ms sleep, about 6 seconds in all, and idles the main
     * looper each round so callbacks posted from network threads are delivered. Returns false on
     * timeout.
     */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    @Test
    public void claireChatGetsTokenIntoUrl() {
        ancillary(1, "claire_chat", "https://chat.example/claire?t=---claire_token---", null);
        // The handler swaps everything after "t=" for a token it fetched, so the next line reads
        // that token back from the same offset.
        String url = (String) run(4);
        String token = url.substring("https://chat.example/claire?t=".length());
        // The server stores each issued token as userId:voyageId, which proves the request carried
        // this user's auth and the main voyage.
        assertEquals(user.id + ":" + VOYAGE, server.store().chatTokens.get(token));
        assertEquals(url, dialogArgs(FullScreenChatDialog.class.toString()).getString(ChatFragments.ARG_URL));

        AuthHelper.setToken(activity, "wrong");
        // When the auth token is rejected, the result is null and a dialog tagged 56700 shows the
        // cannot-connect text.
        assertNull(run(4));
        assertEquals(activity.getString(R.string.Cannot_connect_to_chat),
                dialogArgs("56700").getString(DialogHelper.KEY_TEXT));

        AuthHelper.setToken(activity, user.token); // a token, but no claire_chat item
        db.execSQL("DELETE FROM ZANCILLARY");
        // With a valid token but no claire_chat item, the result is "", not null, which keeps this
        // case apart from a failed request.
        assertEquals("", run(4));
    }

    @Test
    public void mitelTourLeaderAndApprovalChats() {
        String mitel = (String) run(5);
        // Kind 5 builds the URL for the main voyage and opens it in WebViewDialog with a Bearer
        // header made from the user's token.
        assertTrue(mitel.endsWith("/v1/travelers/mitel_chat?voyage_id=" + VOYAGE));
        Bundle web = dialogArgs(WebViewDialog.class.toString());
        assertEquals(mitel, web.getString("url"));
        assertEquals("Bearer " + user.token, ((Map<?, ?>) web.getSerializable("headers")).get("Authorization"));

        String tracking = (String) run(8);
        assertTrue(tracking.endsWith("/" + VOYAGE + "/tracking/chat"));
        assertEquals(tracking, dialogArgs(FullScreenChatDialog.class.toString()).getString(ChatFragments.ARG_URL));

        // Kind 17 puts the user id and token into the approvals URL.
        String approvals = (String) run(17);
        assertTrue(approvals.contains("/travelers/" + user.id + "/voyage_approvals?token=" + user.token));
        assertEquals(approvals, dialogArgs(FullScreenChatDialog.class.toString()).getString(ChatFragments.ARG_URL));

        AuthHelper.setToken(activity, "wrong"); // the server answers 401: no approval page
        // A 401 from the server gives null and no approvals URL.
        assertNull(run(17));
    }

    @Test
    public void zendeskAccountChatCodes() {
        // With no zendesk_chat_account item the result is 500. The dialog tagged 56600 ends its
        // text with the code in parentheses.
        assertEquals(500, run(11));
        assertTrue(dialogArgs("56600").getString(DialogHelper.KEY_TEXT).endsWith("\n(500)"));
        ancillary(2, "zendesk_chat_account", "https://zendesk.example", "");
        // An item whose affiliate id is empty gives 501 rather than 500.
        assertEquals(501, run(11));
        assertTrue(dialogArgs("56600").getString(DialogHelper.KEY_TEXT).endsWith("\n(501)"));
        db.execSQL("UPDATE ZANCILLARY SET ZAFFILIATE_ID='acc-9' WHERE ZIDMTRIP=2");
        // Once an affiliate id is set, doInBackground alone returns 200. No post-execute step
        // runs, so no dialog is checked.
        assertEquals(200, new ActionHandler(11, activity).doInBackground());
    }

    @Test
    public void bookingPageAndGroupChatDialogs() {
        ancillary(3, "booking_page", "https://book.example/page", null);
        run(13);
        // The booking page URL is passed unchanged to the dialog found under the class tag with
        // "-1" appended.
        assertEquals("https://book.example/page",
                dialogArgs(FullScreenChatDialog.class.toString() + "-1").getString(ChatFragments.ARG_URL));

        // ZGROUPCONTACTS holds a JSON array. Kind 14 returns the value of the group_chat entry and
        // skips the phone entry.
        db.execSQL("INSERT INTO ZGROUPINFO (ZGROUPID, ZGROUPCONTACTS) VALUES (7, ?)",
                new Object[]{"[{\"type\":\"phone\",\"value\":\"1\"},{\"type\":\"group_chat\",\"value\":\"https://group.example/7\"}]"});
        assertEquals("https://group.example/7", run(14));
        assertEquals("https://group.example/7",
                dialogArgs(ChatDialog.class.toString() + "-1").getString(ChatFragments.ARG_GROUP_URL));
    }

    @Test
    public void supportMailAndDebugInfo() {
        run(1);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("support@mail.example", mail.getData().getSchemeSpecificPart());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(activity.getString(R.string.Guide) + " "));

        // Kind 0 returns a name that starts with debug_info_41_ followed by the user id and an
        // underscore.
        assertTrue(((String) run(0)).startsWith("debug_info_41_" + user.id + "_"));
    }

    @Test
    public void chatLinkSignsInThroughTheBackend() throws Exception {
        // A chatsdk deep link from the menu starts backend sign-in. The custom token's uid maps
        // back to the user id in the Store.
        TripQueries.handleMenuItem(false, new DeepLinkMessage(1, "Chat", "mtrip://chatsdk"), activity);
        assertTrue(await(ChatSdk::isReady));
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals(String.valueOf(user.id), server.store().chatTokens.get(uid));

        // Kind 29's failure path shows a dialog tagged "0" whose text ends with the exception
        // message in braces.
        new MultiCallback(activity, 29).onFailure(null, new IOException("offline"));
        idle();
        assertTrue(dialogArgs("0").getString(DialogHelper.KEY_TEXT).endsWith("{offline}"));
    }

    @Test
    public void messageAgencySignsInThenOpensTheAccountThread() throws Exception {
        // not signed in to the chat: the token call signs in, then the account thread opens
        TripQueries.messageAgency(activity);
        String tag = ChatDialog.class.toString() + "-thread";
        assertTrue(await(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null));
        assertTrue(ChatSdk.isReady());
        Fragment first = activity.getSupportFragmentManager().findFragmentByTag(tag);
        String thread = dialogArgs(tag).getString(ChatFragments.ARG_THREAD_ID);
        assertTrue(thread.startsWith("apps/acis_guides/account_threads/"));

        // signed in: the same thread is found again, none is added
        TripQueries.messageAgency(activity);
        // The second call puts a new fragment under the same tag, so the wait compares identity
        // with the first fragment and not just presence.
        assertTrue(await(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != first
                && activity.getSupportFragmentManager().findFragmentByTag(tag) != null));
        assertEquals(thread, dialogArgs(tag).getString(ChatFragments.ARG_THREAD_ID));
        // A single thread document for group 7 and this user shows that the second call reused the
        // thread the first call created.
        int threads = FirebaseFirestore.getInstance().collection("apps/acis_guides/account_threads")
                .whereEqualTo("groupId", 7).whereEqualTo("userId", String.valueOf(user.id))
                .get().getResult().size();
        assertEquals(1, threads);
    }
}
