/*
 * Immutable pair of check-in and check-out days, either of which may be null.
 */
package app.store;

import java.time.LocalDate;

/** Check-in and check-out days of a stay. */
public final class StayDates {

    public final LocalDate checkIn;
    public final LocalDate checkOut;

    public StayDates(LocalDate checkIn, LocalDate checkOut) {
        this.checkIn = checkIn;
        this.checkOut = checkOut;
    }
}
