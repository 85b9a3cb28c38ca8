/*
 * Runs TripQueries' account calls against a local stub backend. A new user signs up, signs in to
 * get a token, and lists the guides the stub store holds for them. A second test checks the HTTP
 * codes of refused calls. Emails built from nanoTime keep users already in the shared store out of
 * the way.
 */
package app.trip.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import network.HttpResponse;
import stubs.server.Store;
import stubs.server.StubServer;
import testsupport.StubBackend;

/** The account API calls of TripQueries: sign up, sign in, the user's guides. */
@RunWith(RobolectricTestRunner.class)
public class AccountRequestsTest {

    @Test
    public void signUpThenSignInThenFetchGuides() throws Exception {
        StubServer server = StubBackend.start();
        Context context = RuntimeEnvironment.getApplication();
        String email = "new" + System.nanoTime() + "@mail.example";

        HttpResponse created = TripQueries.signUp("Ada", "Lovelace", "secret123", "NO", "Oslo", email, true, context);
        assertEquals(201, created.code);
        // The stub store records the sign-up form, so the fields that were sent can be read back
        // from it.
        Store.User user = server.store().user(email);
        assertEquals("Ada", user.firstName);
        assertEquals("secret123", user.password);
        // Adding a guide on the server side gives fetchUserGuides something to return.
        user.guides.add(new JSONObject().put("sku", "oslo"));

        HttpResponse auth = TripQueries.signIn(context, email, "secret123");
        assertEquals(200, auth.code);
        JSONObject authData = new JSONObject(auth.getBodyText()).getJSONObject("auth_data");
        String token = authData.getString("user_auth_token");
        // The token returned under auth_data must be the one the store issued for this user.
        assertEquals(user.token, token);

        HttpResponse guides = TripQueries.fetchUserGuides(context, token, authData.getString("uuid"));
        assertEquals(200, guides.code);
        assertEquals("oslo", new JSONObject(guides.getBodyText()).getJSONArray("guides").getJSONObject(0).getString("sku"));
    }

    @Test
    public void refusedCallsReportTheServerCode() throws Exception {
        StubServer server = StubBackend.start();
        Context context = RuntimeEnvironment.getApplication();
        Store.User user = server.store().addUser("old" + System.nanoTime() + "@mail.example", "right-pass");

        // Signing up again with an existing email gives 422. A wrong password gives 401, and so
        // does a valid token paired with a uuid that is not the user's.
        assertEquals(422, TripQueries.signUp("A", "B", "x12345678", "NO", "Oslo", user.email, false, context).code);
        assertEquals(401, TripQueries.signIn(context, user.email, "wrong-pass").code);
        assertEquals(401, TripQueries.fetchUserGuides(context, user.token, "other-uuid").code);
        // The failed attempts leave the account usable: the right password still signs in.
        assertTrue(TripQueries.signIn(context, user.email, "right-pass").isSuccessful());
    }
}
