package poi;

import android.database.Cursor;

import org.json.JSONObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;

import app.util.MapAppUtils;
import app.util5.SqlDatabase;
import booking.AccommodationReservation;

/** Reservations kept for an accommodation place. */
public final class AccommodationQueries {

    private AccommodationQueries() {
    }

    /**
     * Reservations at the place, read from the stored (encrypted) accommodation items.
     *
     * @param mainTripOnly only the main trip's accommodations
     * @param vccOnly      only those paid with a virtual card
     */
    public static ArrayList<AccommodationReservation> readReservations(Poi poi, boolean mainTripOnly, boolean vccOnly,
                                                                      SqlDatabase db) {
        ArrayList<AccommodationReservation> reservations = new ArrayList<>();
        String sql = "select ZTI_ACCOMMODATION.ZDATA as ZTIACC_ZDATA from ZTI_ACCOMMODATION"
                + " left join ZACCOMMODATION on ZACCOMMODATION.zidmtrip = ZTI_ACCOMMODATION.ZID"
                + " left join ZTI_TRIPROLE_RELATION on ZTI_TRIPROLE_RELATION.ZVOYAGEID = ZTI_ACCOMMODATION.ZVOYAGEID"
                + " where ZACCOMMODATION.ZPOI = ?"
                + (mainTripOnly ? " and ZTI_TRIPROLE_RELATION.zismain=1" : "")
                + (vccOnly ? " and ZTI_ACCOMMODATION.ZHASVC=1" : "")
                + " group by ZTI_ACCOMMODATION.ZID order by ZACCOMMODATION.ZSTARTDATE asc";
        try (Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(poi.poiId)})) {
            while (cursor != null && cursor.moveToNext()) {
                String data = MapAppUtils.getDecryptedStringColumn("ZTIACC_ZDATA", cursor, db.getContext());
                if (data == null || data.length() <= 2) {
                    continue;
                }
                reservations.add(toReservation(new JSONObject(data)));
            }
        } catch (Exception e) {
            common.Utilities.logException(e, false);
        }
        return reservations;
    }

    static AccommodationReservation toReservation(JSONObject json) {
        AccommodationReservation reservation = new AccommodationReservation();
        reservation.checkInDate = formatDate(json.optString("start_date", ""));
        reservation.checkOutDate = formatDate(json.optString("end_date", ""));
        reservation.reservationNumber = json.optString("reservation_number", "");
        reservation.roomType = json.optString("room_type", "");
        reservation.information = json.optString("information", "");
        reservation.notes = json.optString("notes", "");
        reservation.checkInTime = json.optString("check_in_time", "");
        reservation.checkOutTime = json.optString("check_out_time", "");
        reservation.remarks = json.optString("remarks", "");
        reservation.comments = json.optString("comments", "");
        return reservation;
    }

    /** "2024-05-03..." as the locale's medium date; other text as it is. */
    static String formatDate(String date) {
        if (date.length() < 10) {
            return date;
        }
        try {
            return LocalDate.parse(date.substring(0, 10)).format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM));
        } catch (RuntimeException e) {
            return date;
        }
    }
}
