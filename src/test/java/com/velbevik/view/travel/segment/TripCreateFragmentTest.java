/*
 * Exercises the trip screen in create and edit mode against the stub server. setUp starts the
 * backend, marks the app online, stores a new user's token and builds the host activity. open()
 * adds the fragment with an isCreate flag and waits for its views. The edit and delete tests first
 * seed a main trip on the device and on the server with the same id. Every test then checks the
 * device table, the server store, or whether the fragment is still added.
 */
package com.velbevik.view.travel.segment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.velbevik.view.container.GuidesActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.common.AuthHelper;
import app.util5.SqlDatabase;
import stubs.server.StubServer;
import stubs.server.Store;
import testsupport.Db;
import testsupport.StubBackend;

/** Trips: create, rename and delete through the trip screen, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class TripCreateFragmentTest {

    /**
     * The tests read this server's store directly to see what the app sent or deleted.
     */
    private StubServer server;
    private SqlDatabase db;
    private GuidesActivity activity;

    @Before
    public void setUp() throws Exception {
        server = StubBackend.start();
        StubBackend.online(RuntimeEnvironment.getApplication());
        // The seed and name-lookup helpers below go through this handle.
        db = Db.fresh();
        // The nanoTime suffix gives every run a distinct address, so the stub store never meets a
        // duplicate user.
        Store.User user = server.store().addUser("trip" + System.nanoTime() + "@example.com", "pw");
        AuthHelper.setToken(RuntimeEnvironment.getApplication(), user.token);
        activity = Robolectric.buildActivity(GuidesActivity.class).setup().get();
    }

    /**
     * The isCreate flag picks between the Add and Save labels and whether the delete button shows,
     * as the tests assert.
     */
    private TripCreateFragment open(boolean isCreate) throws Exception {
        TripCreateFragment fragment = new TripCreateFragment();
        Bundle args = new Bundle();
        args.putBoolean("isCreate", isCreate);
        fragment.setArguments(args);
        // commit is asynchronous, unlike commitNow, so the views are not bound when this returns;
        // the wait below covers that.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).addToBackStack(null).commit();
        // The test fails here if the name field is never bound.
        assertTrue(Db.await(() -> fragment.travelNameET != null));
        return fragment;
    }

    /** An existing main trip, on the device and on the server. */
    private int seedMainTrip(String name) throws Exception {
        // One id is used for the server entry, the device row and the relation row, so edit mode
        // finds the same trip on both sides.
        int id = server.store().nextId();
        server.store().voyageInfo.put(id, new JSONObject().put("id", id).put("name", name));
        db.execSQL("INSERT INTO ZVOYAGE (ZIDMTRIP, ZNAME) VALUES (?, ?)", new Object[]{id, name});
        // ZISMAIN 1 marks it as the main trip, which the edit test then sees loaded as the
        // fragment's state.
        db.execSQL("INSERT INTO ZTI_TRIPROLE_RELATION (ZVOYAGEID, ZISMAIN) VALUES (?, 1)", new Object[]{id});
        return id;
    }

    private String deviceName(int id) {
        try (Cursor c = db.rawQuery("SELECT ZNAME FROM ZVOYAGE WHERE ZIDMTRIP=?", new String[]{String.valueOf(id)})) {
            // Returns null when no row matches, which is what the delete test asserts.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private boolean closed(Fragment fragment) {
        // A fragment that has finished and removed itself is no longer added, so this is the
        // "screen closed" signal.
        return !fragment.isAdded();
    }

    @Test
    public void createStoresTripOnServerAndCloses() throws Exception {
        TripCreateFragment fragment = open(true);
        assertEquals(activity.getString(com.acis.guides.R.string.Add), fragment.validateBtn.getText().toString());
        assertEquals(View.GONE, fragment.waitingDeleteBtn.getVisibility());
        assertTrue(Db.await(() -> fragment.getView().findViewById(com.acis.guides.R.id.createNewLayout)
                .getVisibility() == View.VISIBLE));
        // The surrounding spaces test trimming: "  Lisbon weekend " must reach the server as
        // "Lisbon weekend".
        fragment.travelNameET.setTextValue("  Lisbon weekend ");
        fragment.waitingValidationBtn.start();

        assertTrue(Db.await(() -> closed(fragment)));
        assertTrue(server.store().voyageInfo.values().stream().anyMatch(v -> "Lisbon weekend".equals(v.optString("name"))));
        assertTrue(FirebaseAnalytics.getInstance(activity).getLoggedEvents().stream()
                .anyMatch(e -> e.name.equals("Add_travel")));
    }

    @Test
    public void blankNameIsRejectedAndNothingIsSent() throws Exception {
        TripCreateFragment fragment = open(true);
        int before = server.store().voyageInfo.size();
        // Whitespace only is blank once trimmed, so the button must stop waiting, the fragment
        // must stay and the server count must not change.
        fragment.travelNameET.setTextValue("   ");
        fragment.waitingValidationBtn.start();

        assertFalse(fragment.waitingValidationBtn.isWaiting());
        assertTrue(fragment.isAdded());
        assertEquals(before, server.store().voyageInfo.size());
    }

    @Test
    public void editLoadsMainTripAndSavesNewName() throws Exception {
        int id = seedMainTrip("Old name");
        TripCreateFragment fragment = open(false);
        assertEquals(activity.getString(com.acis.guides.R.string.Save), fragment.validateBtn.getText().toString());
        assertEquals(View.VISIBLE, fragment.waitingDeleteBtn.getVisibility());
        // Loading the trip name is asynchronous, so this waits rather than reading the field at
        // once.
        assertTrue(Db.await(() -> "Old name".equals(fragment.travelNameET.getText().toString())));
        // state holds the id of the trip loaded for editing.
        assertEquals(id, fragment.state);

        // The listener is built with 1 for the name field; the next assertion shows that the click
        // empties it.
        new tripform.TripClickListener(fragment, 1).onClick(fragment.travelNameET);
        assertEquals("", fragment.travelNameET.getText().toString());
        fragment.travelNameET.setTextValue("New name");
        fragment.waitingValidationBtn.start();

        assertTrue(Db.await(() -> closed(fragment)));
        // The rename has to land both in the device table and in the server store.
        assertEquals("New name", deviceName(id));
        assertEquals("New name", server.store().voyageInfo.get(id).optString("name"));
    }

    @Test
    public void deleteRemovesTripEverywhereAndShowsMessage() throws Exception {
        int id = seedMainTrip("Doomed");
        TripCreateFragment fragment = open(false);
        // Delete needs a loaded trip, so this waits until state holds the seeded id.
        assertTrue(Db.await(() -> fragment.state == id));
        fragment.waitingDeleteBtn.start();

        assertTrue(Db.await(() -> closed(fragment)));
        assertNull(deviceName(id));
        assertFalse(server.store().voyageInfo.containsKey(id));
        // After the fragment closes, the message about the deletion is expected to remain in the
        // manager as a DialogFragment.
        assertTrue(activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof DialogFragment));
    }
}
