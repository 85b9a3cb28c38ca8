/*
 * Holds the cruise map's stops, one per day, as the list handed to ListState.
 */
package cruise;

import java.util.List;

import state.ListState;

/** The cruise map's list: one stop a day of the cruise. */
public class CruiseMapState extends ListState {

    /** One day of the cruise. */
    public static final class Stop {
        /**
         * The day number and both dates are fixed at construction; only place is mutable and is
         * filled in after the stop exists.
         */
        public final int dayNumber;
        public final long startDate;
        public final long endDate;
        /** Where the ship is that day (the trip's destination of the day), null when unknown. */
        public app.region.MapPoint place;

        public Stop(int dayNumber, long startDate, long endDate) {
            this.dayNumber = dayNumber;
            this.startDate = startDate;
            this.endDate = endDate;
        }
    }

    public CruiseMapState(List<Stop> stops) {
        super(stops);
    }
}
