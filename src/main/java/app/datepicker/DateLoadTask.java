/*
 * Fetches the main trip's start and end dates through TripQueries in doInBackground. onPostExecute
 * then passes a date range to LanguageHelper.loadDateRange, along with the caller's end time, trip
 * flag, callback and fragment manager. When trip dates are found, any null bound from the caller
 * is replaced by the matching trip date. When none are found, the caller's bounds go through
 * unchanged.
 */
package app.datepicker;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.time.OffsetDateTime;

import fragments.FragmentUtils;
import app.trip.query.TripQueries;
import app.util3.AppUtils;
import app.util5.SqlDatabase;
import tasks.AsyncTask;

public final class DateLoadTask extends AsyncTask {
    public final FragmentActivity activity;
    public final OffsetDateTime finallStartDate;
    public final OffsetDateTime finalEndDate;
    public final boolean restrictToTrip;
    public final DateCallback listener;
    public final FragmentManager fragmentManager;
    public final OffsetDateTime endTime;

    public DateLoadTask(FragmentActivity activity, OffsetDateTime finallStartDate, OffsetDateTime finalEndDate, OffsetDateTime endTime,
                 boolean restrictToTrip, DateCallback listener, FragmentManager fragmentManager) {
        this.activity = activity;
        this.finallStartDate = finallStartDate;
        this.finalEndDate = finalEndDate;
        this.endTime = endTime;
        this.restrictToTrip = restrictToTrip;
        this.listener = listener;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public Object doInBackground() {
        // onPostExecute casts its argument to OffsetDateTime[], so this must return that type or null.
        return AppUtils.toOffsetDateTimes(TripQueries.getMainTripDates(SqlDatabase.getInstance(activity.getApplicationContext())));
    }

    @Override
    public void onPostExecute(Object resultObject) {
        OffsetDateTime[] tripDates = (OffsetDateTime[]) resultObject;
        // Ends without calling LanguageHelper when FragmentUtils reports the activity invalid, so
        // nothing is opened on a screen that can no longer show it.
        if (FragmentUtils.isActivityInvalid(activity)) {
            return;
        }
        // Null means no main trip dates were found. Otherwise element 0 serves as the start and
        // element 1 as the end. For example, with finallStartDate null and finalEndDate set, only
        // the start is taken from the trip.
        if (tripDates == null) {
            LanguageHelper.loadDateRange(finallStartDate, finalEndDate, endTime,
                    restrictToTrip, listener, fragmentManager);
        } else {
            // Without range dates, restrictToTrip bounds the picker to the main trip.
            LanguageHelper.loadDateRange(finallStartDate == null ? tripDates[0] : finallStartDate, finalEndDate == null ? tripDates[1] : finalEndDate, endTime,
                    restrictToTrip, listener, fragmentManager);
        }
    }
}
