/*
 * Forwards a deep link to TripQueries.handleMenuItem only when both the message and the activity
 * exist and the activity isn't finishing; in every other case the link is dropped without notice.
 */
package app.holder;

import com.velbevik.view.travel.trip.activity.TripActivity;

import app.trip.data.TripQueries;
import trips.DeepLinkMessage;

/** Opens a deep link inside the trip screen through the app's menu dispatcher. */
public final class DeepLinkHandler {

    private DeepLinkHandler() {
    }

    public static void handle(boolean fromGuide, DeepLinkMessage message, TripActivity activity) {
        if (message == null || activity == null || activity.isFinishing()) {
            return;
        }
        TripQueries.handleMenuItem(fromGuide, message, activity);
    }
}
