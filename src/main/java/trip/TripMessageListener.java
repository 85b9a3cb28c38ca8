package trip;

import java.util.ArrayList;

import trips.DeepLinkMessage;

/** Gets what other screens hand to the trip screen. */
public interface TripMessageListener {

    /** A deep link to open in the trip screen. */
    void onMessage(DeepLinkMessage message);

    /** Items for the user to pick from, the one at index selected first. */
    void onItemsReceived(int index, ArrayList<?> items);
}
