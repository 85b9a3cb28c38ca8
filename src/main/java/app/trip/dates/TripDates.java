/*
 * Plain holder for a trip's role, main and cruise date ranges and its travel type.
 */
package app.trip.dates;

import java.time.OffsetDateTime;

/** A trip's role, main and cruise date ranges and its travel type. */
public class TripDates {

    public OffsetDateTime[] roleDates;
    public OffsetDateTime[] mainDates;
    public OffsetDateTime[] cruiseDates;
    public int travelType;
}
