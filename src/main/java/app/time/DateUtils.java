/*
 * Converts between epoch seconds and java.time values, and reads server date strings by trying
 * looser and looser formats, with -1 or null when none fits. parseEpochSecond is the core reader
 * that parseDateEpochSecond and parseUtcDateTime build on, while parseLocalDateTime keeps the
 * wall-clock time and falls back to parseStartOfDay. The two JSON builders share activityJson and
 * putText, so the request body and the sync item follow the same field rules. The database helpers
 * write through SqlDatabase: they delete a voyage's accommodation rows and replace a payment mode
 * row together with its translations.
 */
package app.time;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

import app.util5.SqlDatabase;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.List;

/**
 * Date helpers of the app: epoch seconds to and from java.time values, and server dates read;
 * with them the trip-item helpers that use those dates (activity JSON, a voyage's stays deleted,
 * a payment mode saved).
 */
public final class DateUtils {

    private DateUtils() {
    }

    /** Epoch seconds to a UTC date-time. */
    public static OffsetDateTime fromEpochSecond(long epochSeconds) {
        // The offset is fixed at UTC, so 0 gives 1970-01-01T00:00Z.
        return Instant.ofEpochSecond(epochSeconds).atOffset(ZoneOffset.UTC);
    }

    /** Start and end epoch seconds to a UTC date range. */
    public static LocalDateTime[] dateRange(long start, long end) {
        // Index 0 holds start and index 1 holds end, both read as UTC wall time; for example,
        // 86400 gives 1970-01-02T00:00.
        return new LocalDateTime[]{
                LocalDateTime.ofEpochSecond(start, 0, ZoneOffset.UTC),
                LocalDateTime.ofEpochSecond(end, 0, ZoneOffset.UTC)};
    }

    /**
     * A server date ("2024-05-01", "2024-05-01T10:00:00", with or without an offset) to epoch seconds,
     * read as UTC when it has no offset; -1 when empty or not a date.
     */
    public static long parseEpochSecond(String date) {
        // The literal text "null" counts as missing, the same as null or blank text.
        if (date == null || date.trim().isEmpty() || "null".equals(date)) {
            return -1L;
        }
        // Replacing a space with T lets SQL-style "2024-05-01 10:00:00" parse as ISO; the formats
        // are then tried from strictest to loosest.
        String text = date.trim().replace(' ', 'T');
        try {
            // An explicit offset is converted to the instant, so "2024-05-01T10:00:00+02:00" is
            // read as 08:00 UTC.
            return OffsetDateTime.parse(text).toEpochSecond();
        } catch (DateTimeParseException ignored) {
        }
        try {
            // This step takes a zoned form with a region id in brackets, which OffsetDateTime
            // rejects.
            return ZonedDateTime.parse(text).toEpochSecond();
        } catch (DateTimeParseException ignored) {
        }
        try {
            // Without an offset the wall time is read as UTC, so "2024-05-01T10:00:00" gives
            // 1714557600.
            return LocalDateTime.parse(text).toEpochSecond(ZoneOffset.UTC);
        } catch (DateTimeParseException ignored) {
        }
        try {
            // As a last resort only the first ten characters are read as a date, giving that day's
            // midnight UTC; for example, "2024-05-01" gives 1714521600.
            return LocalDate.parse(text.length() > 10 ? text.substring(0, 10) : text)
                    .atStartOfDay().toEpochSecond(ZoneOffset.UTC);
        } catch (DateTimeParseException ignored) {
        }
        return -1L;
    }

    /** The main trip's dates: same reading as {@link #parseEpochSecond}. */
    public static long parseDateEpochSecond(String date) {
        return parseEpochSecond(date);
    }

    /** Deletes the voyage's accommodations (their transport options are deleted before). */
    public static void deleteAccommodations(int voyageId, SqlDatabase db) {
        // The voyage id is bound as a parameter rather than written into the where clause; a
        // voyage with no rows deletes nothing.
        db.delete("ZACCOMMODATION", "zvoyageid=?", new String[]{String.valueOf(voyageId)});
    }

    /** A server date read as {@link #parseEpochSecond} does, as a UTC date-time; null when empty or not a date. */
    public static OffsetDateTime parseUtcDateTime(String date) {
        long seconds = parseEpochSecond(date);
        // This reuses the epoch-second reading, so an offset time comes back converted to UTC, and
        // 10:00+02:00 becomes 08:00Z.
        return seconds == -1L ? null : fromEpochSecond(seconds);
    }

    /**
     * Request body of a trip activity made in the app: {"activities": {...}} with its name, kind,
     * category, dates (ISO-8601 with offset), place and contact fields. Empty texts are left out.
     */
    public static JSONObject activityBody(int itemType, String name, LatLng position, Double utcOffsetHours,
                                          OffsetDateTime start, OffsetDateTime end, String address, String phone,
                                          String email, String website, String notes, String poiName, boolean allDay,
                                          String category, String city) throws JSONException {
        // The shared fields come from activityJson; only this body adds item_type, all_day and
        // category, then wraps the object under "activities".
        JSONObject activity = activityJson(name, position, utcOffsetHours, start, end, address, phone, email,
                website, notes, poiName, city);
        activity.put("item_type", itemType);
        activity.put("all_day", allDay);
        putText(activity, "category", category);
        JSONObject body = new JSONObject();
        body.put("activities", activity);
        return body;
    }

    /**
     * One itinerary item as sent with the activities sync: the activity fields with its server id.
     * Without a city, the city of the item's location is looked up with the geocoder.
     */
    public static JSONObject activityItem(int serverId, String title, LatLng position, Double utcOffsetHours,
                                          OffsetDateTime start, OffsetDateTime end, String notes, String phone,
                                          String address, String email, String website, String poiName, LatLng location,
                                          Geocoder geocoder, String city) throws JSONException {
        // The item's own position is used first, and location is the fallback both for the
        // coordinates sent and for the geocoder lookup.
        LatLng place = position != null ? position : location;
        String cityName = city;
        // The lookup runs only when no city was given and both a place and a geocoder exist;
        // Geocoder.getFromLocation is synchronous, so it blocks the calling thread.
        if ((cityName == null || cityName.isEmpty()) && place != null && geocoder != null) {
            try {
                List<Address> found = geocoder.getFromLocation(place.latitude, place.longitude, 1);
                if (found != null && !found.isEmpty()) {
                    // Only the first result's locality is used; when it is null, putText leaves
                    // the city out.
                    cityName = found.get(0).getLocality();
                }
            } catch (Exception ignored) {
                // no geocoder service: the city stays unknown
            }
        }
        JSONObject activity = activityJson(title, place, utcOffsetHours, start, end, address, phone, email,
                website, notes, poiName, cityName);
        // A server id of zero or below is left out, so 0 sends no id key.
        if (serverId > 0) {
            activity.put("id", serverId);
        }
        return activity;
    }

    /**
     * Builds the fields both JSON builders share; each optional value is written only when
     * present, so absent fields are left out rather than sent as empty text or JSON null.
     */
    private static JSONObject activityJson(String name, LatLng position, Double utcOffsetHours,
                                           OffsetDateTime start, OffsetDateTime end, String address, String phone,
                                           String email, String website, String notes, String poiName,
                                           String city) throws JSONException {
        JSONObject activity = new JSONObject();
        putText(activity, "name", name);
        if (start != null) {
            // OffsetDateTime.toString gives ISO-8601 with the offset, such as
            // 2024-05-01T10:00+02:00, and leaves out seconds when they are zero.
            activity.put("start_date", start.toString());
        }
        if (end != null) {
            activity.put("end_date", end.toString());
        }
        if (utcOffsetHours != null) {
            // Fractional offsets stay as doubles, so +05:30 is sent as 5.5.
            activity.put("utc_offset", utcOffsetHours.doubleValue());
        }
        if (position != null) {
            activity.put("latitude", position.latitude);
            activity.put("longitude", position.longitude);
        }
        putText(activity, "address", address);
        putText(activity, "city", city);
        putText(activity, "phone", phone);
        putText(activity, "email", email);
        putText(activity, "website", website);
        putText(activity, "notes", notes);
        putText(activity, "poi_name", poiName);
        return activity;
    }

    /**
     * Null and empty strings are both skipped, but text made only of spaces is still written.
     */
    private static void putText(JSONObject json, String key, String value) throws JSONException {
        if (value != null && !value.isEmpty()) {
            json.put(key, value);
        }
    }

    /**
     * A server date-time with its place's offset ("2024-05-01T10:00:00+02:00") as the local wall
     * time there (10:00); a date alone gives its start of day; null when empty or not a date.
     */
    public static LocalDateTime parseLocalDateTime(String date) {
        if (date == null || date.trim().isEmpty() || "null".equals(date)) {
            return null;
        }
        String text = date.trim().replace(' ', 'T');
        try {
            // Unlike parseEpochSecond, the offset is dropped without converting, so 10:00+02:00
            // stays 10:00.
            return OffsetDateTime.parse(text).toLocalDateTime();
        } catch (DateTimeParseException ignored) {
        }
        try {
            return ZonedDateTime.parse(text).toLocalDateTime();
        } catch (DateTimeParseException ignored) {
        }
        try {
            // Text without an offset is already wall time, so it is returned unchanged.
            return LocalDateTime.parse(text);
        } catch (DateTimeParseException ignored) {
        }
        // The untrimmed original is passed on, because parseStartOfDay trims it itself.
        return parseStartOfDay(date);
    }

    /** A server date ("2024-05-01", any time part ignored) at its start of day; null when not a date. */
    public static LocalDateTime parseStartOfDay(String date) {
        // Text shorter than ten characters cannot hold yyyy-MM-dd, so the method returns null
        // before parsing.
        if (date == null || date.trim().length() < 10) {
            return null;
        }
        try {
            // Only the first ten characters are parsed, so "2024-05-01T25:99" still gives
            // 2024-05-01T00:00.
            return LocalDate.parse(date.trim().substring(0, 10)).atStartOfDay();
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /**
     * Saves one payment mode of the server's "payment_modes" list (id, name, symbol, translations)
     * in ZPAYMENTMODES and its names in ZTRANSLATION, replacing an earlier copy; the twin of
     * ExpenseSync.saveCategory (payment modes are not tied to a voyage). True when the row was
     * written.
     */
    public static boolean savePaymentMode(int voyageId, JSONObject paymentMode, SqlDatabase db) {
        // A null mode writes nothing and returns false.
        if (paymentMode == null) {
            return false;
        }
        // A missing id reads as -1 and is still used as the key for both tables.
        int id = paymentMode.optInt("id", -1);
        JSONObject translations = paymentMode.optJSONObject("translations");
        // Translations are saved before the row, whether or not the insert that follows succeeds.
        if (translations != null) {
            app.expense.ExpenseSync.saveTranslations(translations, id, app.expense.ModelType.PAYMENT_METHOD, db);
        }
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("ZIDMTRIP", id);
        values.put("ZNAME", paymentMode.optString("name"));
        // The numeric symbol is passed through StringUtils.toSymbol before it is stored; a missing
        // symbol reads as 0.
        values.put("ZSYMBOL", common.StringUtils.toSymbol(paymentMode.optInt("symbol")));
        // Deleting any row with the same ZIDMTRIP first turns the save into a replace, so repeated
        // saves leave one row per id.
        db.delete("ZPAYMENTMODES", "ZIDMTRIP=?", new String[]{String.valueOf(id)});
        // The row counts as written only when insert returns a value above 0.
        return db.insert("ZPAYMENTMODES", values) > 0;
    }
}
