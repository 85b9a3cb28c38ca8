/*
 * Fetches the main trip's dates through TripQueries in doInBackground, then opens a date range
 * through IntentHelper.openDateRange in onPostExecute. When trip dates are found, null calendar
 * bounds take the trip's first and last dates. Null preselected range ends take them too, but only
 * when startOfDay is set. When no trip dates are found, every value goes through as given, and
 * nothing is opened if the activity is reported invalid.
 */
package app.datepicker;

import android.app.Activity;

import androidx.fragment.app.FragmentManager;

import java.time.OffsetDateTime;

import fragments.FragmentUtils;
import app.trip.query.TripQueries;
import app.util3.AppUtils;
import app.util5.SqlDatabase;
import tasks.AsyncTask;

public final class RangeLoadTask extends AsyncTask {
    public final Activity activity;
    /**
     * Bounds of the calendar. A null bound is replaced by the matching trip date when trip dates
     * load.
     */
    public final OffsetDateTime calendarStart;
    public final OffsetDateTime calendarEnd;
    /**
     * The range passed on as the initial selection. Either end may be null.
     */
    public final OffsetDateTime finalRangeStart;
    public final OffsetDateTime finalRangeEnd;
    public final RangeCallback listener;
    public final FragmentManager fragmentManager;
    public final boolean useTime;
    public final boolean startOfDay;
    public final boolean useRange;

    public RangeLoadTask(Activity activity, FragmentManager fragmentManager,
                  OffsetDateTime calendarStart, OffsetDateTime calendarEnd,
                  OffsetDateTime finalRangeStart, OffsetDateTime finalRangeEnd,
                  RangeCallback listener, boolean useTime,
                  boolean useRange, boolean startOfDay) {
        this.activity = activity;
        this.calendarStart = calendarStart;
        this.calendarEnd = calendarEnd;
        this.finalRangeStart = finalRangeStart;
        this.finalRangeEnd = finalRangeEnd;
        this.useTime = useTime;
        this.useRange = useRange;
        this.listener = listener;
        this.fragmentManager = fragmentManager;
        this.startOfDay = startOfDay;
    }

    @Override
    public Object doInBackground() {
        return AppUtils.toOffsetDateTimes(TripQueries.getMainTripDates(SqlDatabase.getInstance(activity.getApplicationContext())));
    }

    @Override
    public void onPostExecute(Object resultObject) {
        OffsetDateTime[] tripDates = (OffsetDateTime[]) resultObject;
        // Returns before touching the UI when FragmentUtils reports the activity invalid.
        if (FragmentUtils.isActivityInvalid(activity)) {
            return;
        }
        // With no trip dates, the calendar and range values are forwarded unchanged, nulls
        // included.
        if (tripDates == null) {
            IntentHelper.openDateRange(null, calendarStart, calendarEnd,
                    finalRangeStart, finalRangeEnd, useTime, useRange, listener, fragmentManager);
        } else {
            OffsetDateTime rangeStart = finalRangeStart;
            // Only startOfDay lets a missing range end default to the trip. With startOfDay false
            // and finalRangeStart null, rangeStart stays null even though calendarStart may still
            // become tripDates[0].
            if (startOfDay && rangeStart == null) {
                rangeStart = tripDates[0];
            }
            OffsetDateTime rangeEnd = finalRangeEnd;
            if (startOfDay && rangeEnd == null) {
                rangeEnd = tripDates[1];
            }
            // Without calendar bounds the picker is bounded to the main trip.
            IntentHelper.openDateRange(null, calendarStart == null ? tripDates[0] : calendarStart, calendarEnd == null ? tripDates[1] : calendarEnd,
                    rangeStart, rangeEnd, useTime, useRange, listener, fragmentManager);
        }
    }
}
