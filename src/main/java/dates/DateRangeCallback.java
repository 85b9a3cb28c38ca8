/*
 * Single-method listener that receives a new start and end time.
 */
package dates;

import java.time.OffsetDateTime;

/** Told when a form's date range changed. */
public interface DateRangeCallback {

    void onDateRangeChanged(OffsetDateTime start, OffsetDateTime end);
}
