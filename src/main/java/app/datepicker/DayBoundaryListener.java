/*
 * Turns the single date chosen in a Material date picker into an OffsetDateTime at the start or
 * end of that day, and hands it to the DateCallback.
 */
package app.datepicker;

import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;

import java.time.LocalTime;
import java.time.OffsetDateTime;

import app.util3.AppUtils;

public final class DayBoundaryListener implements MaterialPickerOnPositiveButtonClickListener {
    public final DateCallback callback;
    public final boolean startOfDay;

    public DayBoundaryListener(DateCallback callback, OffsetDateTime tripEndDate, boolean startOfDay) {
        this.callback = callback;
        this.startOfDay = startOfDay;
    }

    @Override
    public void onPositiveButtonClick(Object selection) {
        // The selection is a Long of epoch milliseconds, divided by 1000 into the seconds that
        // AppUtils.toOffsetDateTime2 takes.
        OffsetDateTime selectedDate = AppUtils.toOffsetDateTime2((Long) selection / 1000, null);
        // With startOfDay false the date is set to 23:59:59.999999999. When it is true the date is
        // set to 00:00.
        if (!startOfDay) {
            callback.onDateSelected(selectedDate.with(LocalTime.MAX));
        } else {
            callback.onDateSelected(selectedDate.with(LocalTime.MIN));
        }
    }
}
