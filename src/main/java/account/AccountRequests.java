/*
 * Static entry points for the sign-up form that pass every argument unchanged to TripQueries and
 * return its HttpResponse; the class holds no state and cannot be instantiated.
 */
package account;

import android.content.Context;

import network.HttpResponse;

/** Account requests of the sign-up form (the account API calls live in app.trip.data.TripQueries). */
public final class AccountRequests {

    private AccountRequests() {
    }

    /** POST /user: creates the account (the home city field is the form's nickname). */
    public static HttpResponse registerUser(String firstName, String lastName, String password, String country,
                                            String homeCity, String email, boolean subscribed, Context context) {
        // No field is checked here, so empty or null values reach signUp as given.
        return app.trip.data.TripQueries.signUp(firstName, lastName, password, country, homeCity, email, subscribed, context);
    }

    /** GET /user/guides of the new account. */
    public static HttpResponse fetchGuides(Context context, String authToken, String uuid) {
        return app.trip.data.TripQueries.fetchUserGuides(context, authToken, uuid);
    }
}
