/*
 * Callback for a single-date picker, handed the chosen day as one offset date-time.
 */
package app.datepicker;

import java.time.OffsetDateTime;

/** Receives the day picked in a single-date picker. */
public interface DateCallback {
    void onDateSelected(OffsetDateTime date);
}
