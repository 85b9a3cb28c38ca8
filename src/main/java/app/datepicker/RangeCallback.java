/*
 * Callback for a date-range picker, handed the first and last chosen days.
 */
package app.datepicker;

import java.time.OffsetDateTime;

/** Receives the first and last day picked in a date-range picker. */
public interface RangeCallback {
    void onRangeSelected(OffsetDateTime start, OffsetDateTime end);
}
