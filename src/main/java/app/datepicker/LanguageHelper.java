/*
 * Static helpers for the date-picker package and for other screens. loadDateRange opens a
 * single-date picker, optionally limited to a range, and answers through a DayBoundaryListener.
 * dayMillis and openAtWithin turn offset date-times into the UTC-midnight millisecond values the
 * Material picker works with, and IntentHelper uses them too. The rest wraps HTTP fetches in the
 * app's response types, applies and stores the app language, and loads guide data files into a
 * FlagHolder. No state is kept between calls.
 */
package app.datepicker;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.MaterialDatePicker;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;

/** Helpers reached through the date-picker package: opening the single-date picker, and others' helpers. */
public final class LanguageHelper {

    /** Fragment tag of the single-date picker. */
    public static final String DATE_PICKER_TAG = "date_picker";

    private LanguageHelper() {
    }

    /**
     * Opens a Material single-date picker. It opens at {@code selected} (else at {@code start}); with
     * {@code restrictToRange} and both bounds given only the days from {@code start} to {@code end}
     * (inclusive) can be picked. The picked day goes to {@code listener} at 00:00 UTC.
     */
    public static void loadDateRange(OffsetDateTime start, OffsetDateTime end, OffsetDateTime selected,
                                     boolean restrictToRange, DateCallback listener, FragmentManager fragmentManager) {
        // Showing the picker after the state is saved would throw, so the picker is simply not
        // shown.
        if (fragmentManager == null || fragmentManager.isStateSaved()) {
            return;
        }
        MaterialDatePicker.Builder<Long> builder = MaterialDatePicker.Builder.datePicker();
        // The selected day wins over the start bound for both the preselection and the calendar's
        // opening month. When both are null, nothing is preselected.
        OffsetDateTime openAt = selected != null ? selected : start;
        if (openAt != null) {
            builder.setSelection(dayMillis(openAt));
        }
        // Without restrictToRange, or with a missing bound, every day can be picked and the
        // calendar opens at its default month.
        if (restrictToRange && start != null && end != null) {
            builder.setCalendarConstraints(new CalendarConstraints.Builder()
                    .setStart(dayMillis(start))
                    .setEnd(dayMillis(end))
                    .setOpenAt(openAtWithin(openAt, start, end))
                    .setValidator(new DateRangeValidator(start, end, 0))
                    .build());
        }
        MaterialDatePicker<Long> picker = builder.build();
        // The listener gets end along with the caller's callback, so the picked day reaches the
        // DateCallback in the form its javadoc gives.
        picker.addOnPositiveButtonClickListener(new DayBoundaryListener(listener, end, true));
        picker.show(fragmentManager, DATE_PICKER_TAG);
    }

    /** The day the calendar opens at: {@code candidate} when it lies within start..end, else start. */
    static long openAtWithin(OffsetDateTime candidate, OffsetDateTime start, OffsetDateTime end) {
        // Comparison is by local calendar date, so times of day are ignored. For example, with
        // start on the 5th and end on the 10th, a candidate on the 12th opens at the 5th, and one
        // on the 10th at 23:59 opens at the 10th. start and end must be non-null.
        if (candidate == null || candidate.toLocalDate().isBefore(start.toLocalDate())
                || candidate.toLocalDate().isAfter(end.toLocalDate())) {
            return dayMillis(start);
        }
        return dayMillis(candidate);
    }

    /** The picker's selection value for a day: UTC midnight of that calendar date, in epoch milliseconds. */
    static long dayMillis(OffsetDateTime date) {
        // The local date is taken before moving to UTC. So 00:30 at +02:00 keeps its own day
        // instead of becoming 22:30 of the previous UTC day, which would show the wrong date in
        // the picker.
        return date.toLocalDate().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    /** Text answer of a {@link #download} call. */
    public static final class Download {
        /** HTTP status, -1 when no answer came. */
        public int code = -1;
        /** Body text, null when there was none. */
        public String content;

        /**
         * Only 2xx counts as success, so the default -1 (no answer) is never successful.
         */
        public boolean isSuccessful() {
            return code >= 200 && code < 300;
        }
    }

    /**
     * Fetches a URL through the app's HTTP client: GET, or POST of {@code body} when
     * {@code post} is set. Timeouts are in milliseconds.
     */
    public static Download download(String url, int connectTimeoutMs, String body, boolean post, int readTimeoutMs) {
        // POST carries body, and GET is used otherwise. The result is copied field by field into a
        // Download.
        network.HttpResponse response = network.HttpClient.request(post ? "POST" : "GET", url, null,
                body, true, null);
        Download download = new Download();
        download.code = response.code;
        // The body object is turned into text with toString; a missing body stays null rather than
        // becoming an empty string.
        download.content = response.body == null ? null : response.body.toString();
        return download;
    }

    /**
     * Applies the app language to the running app (default locale and the resources of the
     * application and of the activity) and stores it.
     */
    public static void setLanguage(String languageCode, android.app.Activity activity) {
        // The default locale is set first so text formatted from here on uses the new language,
        // and the code is persisted so it can be applied again later.
        java.util.Locale locale = new java.util.Locale(languageCode);
        java.util.Locale.setDefault(locale);
        settings.AppSettings.setLanguageCode(activity, languageCode);
        // Both the activity's and the application's resources are updated, so strings loaded
        // through either context come in the new language.
        for (android.content.res.Resources resources : new android.content.res.Resources[]{
                activity.getResources(), activity.getApplicationContext().getResources()}) {
            // The current configuration is copied so only the locale changes; density, orientation
            // and the other settings are kept.
            android.content.res.Configuration configuration = new android.content.res.Configuration(resources.getConfiguration());
            configuration.setLocale(locale);
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
    }

    // ----- used by app.trip.query.TripQueries -----

    /** The download client: 60 s to connect and to read. */
    public static requests.HttpClient getHttpClient() {
        // A new client is built on every call, with 60000 ms for both the connect and the read
        // timeout.
        return new requests.HttpClient(60000, 60000);
    }

    /** A plain GET of url with these time-outs and User-Agent; never throws (code -1 on failure). */
    public static network.HttpResponse request(String url, int connectTimeoutMs, String userAgent,
                                               boolean followRedirects, int readTimeoutMs) {
        network.HttpResponse response = new network.HttpResponse();
        // The connection is held outside the try so finally can disconnect it whether the request
        // succeeded or threw.
        java.net.HttpURLConnection connection = null;
        try {
            // The URL passes through ApiConfig.route before the connection is opened, so the
            // address contacted is the routed one.
            connection = (java.net.HttpURLConnection) new java.net.URL(config.ApiConfig.route(url)).openConnection();
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            connection.setInstanceFollowRedirects(followRedirects);
            if (userAgent != null && !userAgent.isEmpty()) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            // getResponseCode sends the request and reads only the status line; the body is never
            // read here.
            response.code = connection.getResponseCode();
        } catch (java.io.IOException e) {
            // An I/O failure is recorded on the response instead of being thrown, and the code
            // keeps whatever value the response started with.
            response.error = e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    /**
     * Downloads a guide data file (of the model type named, "poi", "guide", ...) as text: its
     * content on HTTP 200, else an error naming the type, the URL and the status.
     */
    public static result.FlagHolder loadEntry(String url, String modelType) {
        network.HttpResponse response = network.HttpClient.request("GET", url, null, null, true, null);
        // Only status 200 with a body counts; any other 2xx, or 200 without a body, falls through
        // to the error.
        if (response.code == 200 && response.body != null) {
            return result.FlagHolder.success(response.body.toString());
        }
        Exception error = new java.io.IOException("cannot load " + modelType + " data from " + url + ": HTTP "
                + response.code);
        // Any transport exception becomes the cause, so the failure keeps both the readable
        // message and the underlying error.
        if (response.error != null) {
            error.initCause(response.error);
        }
        return result.FlagHolder.failure(error);
    }
}
