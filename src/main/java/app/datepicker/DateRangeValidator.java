/*
 * Material date picker validator that enables only the calendar days from the start date's day
 * through the end date's day, both included. It compares local dates, so the time of day plays no
 * part. The range and kind are written to a Parcel so the picker can rebuild the validator.
 */
package app.datepicker;

import android.os.Parcel;

import com.google.android.material.datepicker.CalendarConstraints;

import java.time.LocalDate;
import java.time.OffsetDateTime;

import app.util3.AppUtils;

public final class DateRangeValidator implements CalendarConstraints.DateValidator {
    public final int kind;
    public final OffsetDateTime start;
    public final OffsetDateTime end;

    public DateRangeValidator(OffsetDateTime start, OffsetDateTime end, int kind) {
        this.kind = kind;
        this.start = start;
        this.end = end;
    }

    @Override
    public boolean isValid(long date) {
        // The picker passes epoch milliseconds, and dividing by 1000 gives the seconds that
        // AppUtils.epochToLocalDateTime takes. With start 10 March 18:00 and end 12 March 08:00,
        // days 10, 11 and 12 pass, while 9 and 13 fail.
        LocalDate day = AppUtils.epochToLocalDateTime(date / 1000).toLocalDate();
        // toLocalDateTime drops the offset, so the day compared is the wall-clock date stored in
        // start and end.
        LocalDate startDay = start.toLocalDateTime().toLocalDate();
        LocalDate endDay = end.toLocalDateTime().toLocalDate();
        return day.isEqual(startDay) || day.isEqual(endDay)
                || (day.isAfter(startDay) && day.isBefore(endDay));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The picker parcels its constraints when its state is saved; the range must come back.
        parcel.writeSerializable(start);
        parcel.writeSerializable(end);
        parcel.writeInt(kind);
    }

    public static final Creator<DateRangeValidator> CREATOR = new Creator<DateRangeValidator>() {
        @Override
        public DateRangeValidator createFromParcel(Parcel source) {
            // Reads the values back in the order writeToParcel wrote them: start, end, then kind.
            OffsetDateTime start = (OffsetDateTime) source.readSerializable();
            OffsetDateTime end = (OffsetDateTime) source.readSerializable();
            return new DateRangeValidator(start, end, source.readInt());
        }

        @Override
        public DateRangeValidator[] newArray(int size) {
            return new DateRangeValidator[size];
        }
    };
}
