/*
 * Converts the start and end days picked in a Material range picker into OffsetDateTimes, sets
 * their time of day, and passes both to the RangeCallback.
 */
package app.datepicker;

import androidx.core.util.Pair;

import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;

import java.time.LocalTime;
import java.time.OffsetDateTime;

import app.util3.AppUtils;

public final class RangeSelectionListener implements MaterialPickerOnPositiveButtonClickListener {
    public final boolean useTime;
    public final OffsetDateTime start;
    public final OffsetDateTime end;
    public final boolean startOfDay;
    public final RangeCallback callback;

    public RangeSelectionListener(boolean useTime, OffsetDateTime start, OffsetDateTime end,
                                  boolean loadAll, RangeCallback callback) {
        this.useTime = useTime;
        this.start = start;
        this.end = end;
        // The loadAll argument is stored as startOfDay. When useTime is false, it chooses 00:00
        // rather than 23:59:59.999999999.
        this.startOfDay = loadAll;
        this.callback = callback;
    }

    @Override
    public void onPositiveButtonClick(Object selection) {
        Pair range = (Pair) selection;
        // The pair holds epoch milliseconds as Longs, and dividing by 1000 gives the seconds the
        // converter takes.
        OffsetDateTime startSelected = AppUtils.toOffsetDateTime2((Long) range.first / 1000, null);
        OffsetDateTime endSelected = AppUtils.toOffsetDateTime2((Long) range.second / 1000, null);
        if (useTime) {
            // Keeps the picked days but takes hour and minute from start and end, which must then
            // be non-null. Seconds and nanoseconds stay as converted. Picking 5 to 7 June with
            // start 09:30 and end 18:00 gives 5 June 09:30 and 7 June 18:00.
            startSelected = startSelected.withHour(start.getHour()).withMinute(start.getMinute());
            endSelected = endSelected.withHour(end.getHour()).withMinute(end.getMinute());
        } else if (!useTime) {
            if (startOfDay) {
                // Both ends move to 00:00, so picking 5 to 12 June yields 5 June 00:00 and 12 June
                // 00:00.
                startSelected = startSelected.with(LocalTime.MIN);
                endSelected = endSelected.with(LocalTime.MIN);
            } else {
                startSelected = startSelected.with(LocalTime.MAX);
                endSelected = endSelected.with(LocalTime.MAX);
            }
        }
        callback.onRangeSelected(startSelected, endSelected);
    }
}
