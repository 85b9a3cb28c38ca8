/*
 * Mutable pair of start and end times; the no-argument constructor leaves both null.
 */
package dates;

import java.time.OffsetDateTime;

/** A first and a last day, either not chosen yet (null). */
public class DateRange {

    public OffsetDateTime start;
    public OffsetDateTime end;

    public DateRange() {
    }

    public DateRange(OffsetDateTime start, OffsetDateTime end) {
        this.start = start;
        this.end = end;
    }
}
