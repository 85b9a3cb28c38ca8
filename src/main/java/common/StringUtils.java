/*
 * Static helpers gathered in one final class: null and empty checks with fallbacks, lenient
 * parsing of numbers, booleans and JSON that returns a fallback instead of throwing, file copy,
 * delete and zip, view and dialog setup, permission and settings checks, and formatting in the
 * device's locale. The methods are independent of each other. Many are thin aliases that forward
 * to one implementation, such as isEmpty to isNullOrEmpty or parse to parseJsonObject. The only
 * shared state is an in-memory SparseArray written under its own lock.
 */
package common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.skobbler.ngx.SKMaps;
import com.skobbler.ngx.packages.SKPackage;
import com.skobbler.ngx.packages.SKPackageManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.Locale;

/** Text, JSON, file and view helpers shared by the app (one class for all StringUtils packages). */
public final class StringUtils {

    /**
     * Values live only in memory for the running process; SparseArray is not thread-safe, so
     * writers lock on the array itself.
     */
    private static final SparseArray<String> STRING_PREFERENCES = new SparseArray<>();

    private StringUtils() {
    }

    public static boolean isNullOrEmpty(String text) {
        // Only null and "" count as empty here; a text of spaces is content, which is where
        // isBlank differs.
        return text == null || text.isEmpty();
    }

    public static boolean isEmpty(String text) {
        return isNullOrEmpty(text);
    }

    public static boolean isEmptyString(String text) {
        return isNullOrEmpty(text);
    }

    public static String orDefault(String text, String fallback) {
        // An empty text falls back as well, so orDefault("", "x") gives "x" where defaultIfNull
        // gives "".
        return isNullOrEmpty(text) ? fallback : text;
    }

    public static String valueOrDefault(String text, String fallback) {
        return orDefault(text, fallback);
    }

    public static String defaultIfNull(String text, String fallback) {
        return text == null ? fallback : text;
    }

    /** The JSON object in the text; an empty object for empty or invalid text. */
    public static JSONObject parseJsonObject(String text) {
        if (isNullOrEmpty(text)) {
            return new JSONObject();
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public static JSONObject parseJson(String text) {
        return parseJsonObject(text);
    }

    public static boolean isEmptyArray(JSONArray array) {
        return array == null || array.length() == 0;
    }

    /** The int under key, or the default when the key is missing or null. */
    public static int optIntOrDefault(int fallback, String key, JSONObject json) {
        // has() is false for a missing key and isNull() is true for an explicit JSON null, so both
        // give the fallback; a value that is not a number also gives it through optInt.
        if (json == null || !json.has(key) || json.isNull(key)) {
            return fallback;
        }
        return json.optInt(key, fallback);
    }

    public static int parseIntSafe(String text) {
        try {
            // Null becomes "" so that it fails parsing like any other bad text; " 12 " is trimmed
            // and gives 12.
            return Integer.parseInt(text == null ? "" : text.trim());
        } catch (NumberFormatException e) {
            // -1 stands for any unparseable text, so it cannot be told apart from a real "-1".
            return -1;
        }
    }

    public static int parseInt(String text) {
        return parseIntSafe(text);
    }

    public static long parseLong(String text) {
        try {
            return Long.parseLong(text == null ? "" : text.trim());
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    /** "true" (any case) or "1". */
    public static boolean parseBoolean(String text) {
        // The text is trimmed first, so " TRUE " gives true, while "yes" or "0" give false.
        return text != null && ("1".equals(text.trim()) || "true".equalsIgnoreCase(text.trim()));
    }

    /** Keeps a value for the running app under an int key. */
    public static void saveStringPreference(int key, String value) {
        synchronized (STRING_PREFERENCES) {
            STRING_PREFERENCES.put(key, value);
        }
    }

    public static Uri getFileUri(Context context, File file) {
        // The result is a file URI made straight from the path; a null file gives null.
        return file == null ? null : Uri.fromFile(file);
    }

    /** Gives a view inflated without a parent its wrap-content layout params. */
    public static void ensureView(View view) {
        if (view != null && view.getLayoutParams() == null) {
            // A view that already has layout params keeps them; only a missing set is filled in.
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public static void prepareView(View view) {
        ensureView(view);
    }

    /** Sets the text of the TextView with this id under root, with the typeface when given. */
    public static void bindText(String text, int viewId, View root, Typeface typeface) {
        if (root == null) {
            return;
        }
        View view = root.findViewById(viewId);
        // An id that is missing, or that belongs to a view that is not a TextView, is ignored
        // without error.
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // A null typeface keeps the view's current one.
            if (typeface != null) {
                textView.setTypeface(typeface);
            }
            textView.setText(text == null ? "" : text);
        }
    }

    public static void bindTextView(String text, int viewId, View root, Typeface typeface) {
        bindText(text, viewId, root, typeface);
    }

    /** The score as shown on a score badge, in the device's number format. */
    public static String formatScore(int score, Context context) {
        // getLocales needs API 24; the first configured locale decides the grouping, so 12345
        // shows as 12,345 in English and 12.345 in German.
        Locale locale = context == null ? Locale.getDefault()
                : context.getResources().getConfiguration().getLocales().get(0);
        return NumberFormat.getIntegerInstance(locale).format(score);
    }

    public static String formatScoreLabel(int score, Context context) {
        return formatScore(score, context);
    }

    /** Copies the stream into the file at path; false on failure. The stream is not closed. */
    public static boolean copyStreamTo(InputStream input, String path) {
        if (input == null || path == null) {
            return false;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) {
            // Missing parent folders are created first, since FileOutputStream does not create
            // them; the result of mkdirs is not checked, and a failure shows up as the IOException
            // below.
            parent.mkdirs();
        }
        // Only the output is closed by try-with-resources; the caller still owns the input and
        // must close it. An existing file at the path is overwritten.
        try (OutputStream output = new FileOutputStream(file)) {
            byte[] buffer = new byte[16384];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean copyToFile(InputStream input, String path) {
        return copyStreamTo(input, path);
    }

    public static void deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // Children are deleted first because a folder can be removed only once it is empty;
        // listFiles gives null for a plain file, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    public static void logException(Exception e, boolean online, String message) {
        Log.w("StringUtils", (online ? "online" : "offline") + message, e);
    }

    /** True when the device has a network connection with internet access. */
    public static boolean isOnline(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // With no active network getActiveNetwork gives null, getNetworkCapabilities then gives
        // null too, and the result is false.
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    public static boolean hasPermissionGranted(Context context, String permission) {
        return context != null
                && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** True once the map engine is set up. */
    public static boolean isMapEngineReady(Context context) {
        return SKMaps.getInstance().isSKMapsInitialized();
    }

    /** True when the offline map package with this code is on the device. */
    public static boolean isPackageInstalled(Context context, String packageCode) {
        // Without a code, or before the map engine is set up, the answer is false without asking
        // the package manager.
        if (isNullOrEmpty(packageCode) || !isMapEngineReady(context)) {
            return false;
        }
        SKPackage[] packages = SKPackageManager.getInstance().getInstalledPackages();
        if (packages == null) {
            return false;
        }
        for (SKPackage pkg : packages) {
            // The code is trimmed and compared ignoring case, so " FR " matches a package named
            // "fr".
            if (packageCode.trim().equalsIgnoreCase(pkg.getName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPackageOffline(Context context, String packageCode) {
        return isPackageInstalled(context, packageCode);
    }

    // ---- members used by app/actions/ActionHandler and app/ui/MultiCallback ----

    /** True when a file exists at path; a relative path is taken under rootDir (a File or a path). */
    public static boolean existsAt(Object rootDir, String path) {
        if (isNullOrEmpty(path)) {
            return false;
        }
        File file = new File(path);
        // An absolute path ignores rootDir; a relative one such as "img/a.png" under the root
        // "/data/x" is looked up as "/data/x/img/a.png".
        if (!file.isAbsolute() && rootDir != null) {
            file = new File(rootDir instanceof File ? (File) rootDir : new File(rootDir.toString()), path);
        }
        return file.exists();
    }

    public static String nullToDefault(String text, String fallback) {
        return text == null ? fallback : text;
    }

    /**
     * Host of the shareable trip pages, without scheme or trailing slash: the "share_host" app
     * setting when set, else the API host.
     */
    public static String normalizeHost(Context context) {
        String host = null;
        if (context != null) {
            host = context.getApplicationContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                    .getString("share_host", null);
        }
        // Order of precedence: the "share_host" preference, then the "share.host" system property,
        // then config.ApiConfig.host.
        if (isNullOrEmpty(host)) {
            host = System.getProperty("share.host", config.ApiConfig.host);
        }
        host = host.trim().replaceFirst("^[a-zA-Z]+://", "");
        while (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        return host;
    }

    /** The "Sent via <app>" line closing a shared card. */
    public static String buildSendVia(app.util5.SqlDatabase db) {
        Context context = db.context;
        // The app name is the application label from the manifest, resolved through the package
        // manager.
        CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
        return context.getString(com.acis.guides.R.string.share_sent_via, appName);
    }

    /** The HTML as styled text (compact or legacy paragraph spacing), with optional image getter and tag handler. */
    public static CharSequence toHtmlBody(String html, boolean compact, android.text.Html.ImageGetter imageGetter,
                                          android.text.Html.TagHandler tagHandler) {
        // Null HTML becomes "", so a result is always returned; compact mode separates block
        // elements with one line break and legacy mode with two.
        return androidx.core.text.HtmlCompat.fromHtml(html == null ? "" : html,
                compact ? androidx.core.text.HtmlCompat.FROM_HTML_MODE_COMPACT : androidx.core.text.HtmlCompat.FROM_HTML_MODE_LEGACY,
                imageGetter, tagHandler);
    }

    /** Medium date format in the context's language. */
    public static java.time.format.DateTimeFormatter getDateFormatter(Context context) {
        // Same locale choice as formatScore: the context's first configured locale, or the JVM
        // default without a context.
        Locale locale = context == null ? Locale.getDefault()
                : context.getResources().getConfiguration().getLocales().get(0);
        return java.time.format.DateTimeFormatter.ofLocalizedDate(java.time.format.FormatStyle.MEDIUM).withLocale(locale);
    }

    /** Initials of a name (first letter of its first two words, upper case), "" for none. */
    public static CharSequence toDisplayName(String name) {
        if (name == null) {
            return "";
        }
        StringBuilder initials = new StringBuilder();
        // Splitting the trimmed name on runs of whitespace gives the words, so "ada byron
        // lovelace" yields "AB"; a blank name splits into [""], which is skipped, giving "".
        for (String word : name.trim().split("\\s+")) {
            if (!word.isEmpty() && initials.length() < 2) {
                // appendCodePoint keeps a letter outside the basic plane whole instead of
                // appending half of a surrogate pair.
                initials.appendCodePoint(Character.toUpperCase(word.codePointAt(0)));
            }
        }
        return initials.toString();
    }

    public static boolean isValidEmail(String text) {
        // Surrounding spaces are ignored because the text is trimmed before it is matched against
        // Android's EMAIL_ADDRESS pattern.
        return !isNullOrEmpty(text) && android.util.Patterns.EMAIL_ADDRESS.matcher(text.trim()).matches();
    }

    /** The JSON object in the text; an empty object for empty or invalid text. */
    public static JSONObject toJson(String text) {
        return parseJsonObject(text);
    }

    /** Text of a value (an Editable, a view tag, ...), "" for null. */
    public static String toText(Object value) {
        return value == null ? "" : value.toString();
    }

    /** City at the coordinates by reverse geocoding, "" when unknown. */
    public static String findCity(double latitude, double longitude, android.location.Geocoder geocoder) {
        if (geocoder == null) {
            return "";
        }
        try {
            // Only the first result is requested; its locality wins, then its sub-admin area, then
            // "".
            java.util.List<android.location.Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                android.location.Address address = addresses.get(0);
                String city = address.getLocality();
                return city != null ? city : nullToDefault(address.getSubAdminArea(), "");
            }
        } catch (IOException | IllegalArgumentException e) {
            // IOException covers an unavailable geocoder service or network and
            // IllegalArgumentException covers out-of-range coordinates; both are logged and lead
            // to "".
            Log.w("StringUtils", "findCity: " + e.getMessage());
        }
        return "";
    }

    // ----- screens -----

    /** A full-screen dialog shows no title bar and resizes for the keyboard. */
    public static void prepareDialog(androidx.fragment.app.DialogFragment dialogFragment) {
        android.app.Dialog dialog = dialogFragment.getDialog();
        if (dialog != null) {
            // requestWindowFeature takes effect only before the dialog's content is set, so this
            // has to run early in the dialog's life.
            dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        }
    }

    public static boolean isNull(Object value) {
        return value == null;
    }

    public static boolean isNullOrEmpty(CharSequence text) {
        // This overload takes an Editable or Spanned without converting it to a String; String
        // arguments still go to the String overload.
        return text == null || text.length() == 0;
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isTrue(Boolean value) {
        // A null Boolean counts as false.
        return Boolean.TRUE.equals(value);
    }

    /** The value's text, null for null. */
    public static String asString(Object value) {
        // Unlike toText and extractText, this keeps null as null instead of turning it into "".
        return value == null ? null : value.toString();
    }

    /** Text of a value (a CharSequence, or any object's toString), "" for null. */
    public static String extractText(Object value) {
        return value == null ? "" : value.toString();
    }

    /** The number in the text (either decimal separator), else the fallback. */
    public static double parseDouble(String text, double fallback) {
        if (text == null) {
            return fallback;
        }
        try {
            // A comma is turned into a point, so "3,5" gives 3.5; a text with both, like
            // "1,234.5", becomes "1.234.5" and gives the fallback.
            return Double.parseDouble(text.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public static void logException(Exception e, boolean online) {
        logException(e, online, "");
    }

    /** Date format of the app's language (medium style). */
    public static java.time.format.DateTimeFormatter dateFormat(Context context) {
        // The locale comes from Locale.getDefault(), not from the context's configuration as in
        // getDateFormatter.
        return java.time.format.DateTimeFormatter.ofLocalizedDate(java.time.format.FormatStyle.MEDIUM)
                .withLocale(Locale.getDefault());
    }

    /** The city of a place: its "locality" address component, else null. */
    public static String cityOf(com.google.android.libraries.places.api.model.Place place) {
        if (place == null || place.getAddressComponents() == null) {
            return null;
        }
        for (com.google.android.libraries.places.api.model.AddressComponent component
                : place.getAddressComponents().asList()) {
            // The first component typed "locality" wins; a place without one, or without address
            // components at all, gives null.
            if (component.getTypes().contains("locality")) {
                return component.getName();
            }
        }
        return null;
    }

    /**
     * A service key. Keys are settings of the app: the value configured under the name of the
     * first resource ("key." + name, as a system property or app setting); "" when none is set.
     */
    public static String readKey(int keyRes, int partRes, int checkRes, Context context) {
        // The name comes from the resource entry name of keyRes, so a resource entry map_key gives
        // "key.map_key".
        String name = "key." + context.getResources().getResourceEntryName(keyRes);
        String value = System.getProperty(name);
        // A system property under that name takes precedence; otherwise the app setting is read,
        // with "" when it is absent.
        if (value == null) {
            value = settings.AppSettings.prefs(context).getString(name, "");
        }
        return value;
    }

    /** Background location (API 29+): "allow all the time" granted. */
    public static boolean isBackgroundLocationEnabled(Context context) {
        // Below API 29 the answer is always false, because the background location permission
        // exists only from that level.
        return context != null && android.os.Build.VERSION.SDK_INT >= 29
                && ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Exact alarms allowed (always below API 31). */
    public static boolean isExactAlarmAllowed(Context context) {
        if (android.os.Build.VERSION.SDK_INT < 31) {
            return true;
        }
        android.app.AlarmManager alarmManager = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From API 31 the user's exact-alarm permission decides, checked through
        // canScheduleExactAlarms; a missing AlarmManager gives false.
        return alarmManager != null && alarmManager.canScheduleExactAlarms();
    }

    /** Notifications allowed (and, from API 33, the notification permission granted). */
    public static boolean isExactNotificationAllowed(Context context) {
        if (context == null) {
            return false;
        }
        // Before API 33 there is no runtime notification permission, so only the app-level switch
        // is checked.
        boolean granted = android.os.Build.VERSION.SDK_INT < 33
                || ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
        return granted && androidx.core.app.NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /** Opens the system's "alarms and reminders" screen for the app (API 31+); the return comes to the launcher. */
    public static void launchExactAlarmSettings(launcher.ResultLauncher resultLauncher, androidx.fragment.app.Fragment fragment) {
        // requireContext throws when the fragment is not attached, hence the isAdded check; the
        // settings screen exists only from API 31.
        if (resultLauncher == null || fragment == null || !fragment.isAdded() || android.os.Build.VERSION.SDK_INT < 31) {
            return;
        }
        // The "package:" URI opens the screen for this app rather than the general list.
        resultLauncher.launch(new android.content.Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                Uri.parse("package:" + fragment.requireContext().getPackageName())));
    }

    /** Opens the app's system settings (location permission); the return comes to the launcher. */
    public static void launchLocationSettings(launcher.ResultLauncher resultLauncher, Context context) {
        if (resultLauncher == null || context == null) {
            return;
        }
        resultLauncher.launch(new android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName())));
    }

    /** The text with its first character in upper case ("try again" gives "Try again"); null or empty as given. */
    public static String capitalize(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        // Only the first char changes, using the default locale, so "tRY" gives "TRY".
        return text.substring(0, 1).toUpperCase(java.util.Locale.getDefault()) + text.substring(1);
    }

    /** Opens the gallery picker for one image through a launcher registered for an activity result. */
    public static void openImagePicker(launcher.ResultLauncher launcher, androidx.lifecycle.LifecycleOwner screen) {
        if (launcher == null || fragments.FragmentUtils.getContext(screen) == null) {
            return;
        }
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        launcher.launch(intent);
    }

    /** Cancels the alarm set with this request code and broadcast intent, if one is set. */
    public static void cancelAlarm(int requestCode, Context context, android.content.Intent intent) {
        // FLAG_NO_CREATE only looks up an existing PendingIntent, so nothing is created just to be
        // cancelled; the lookup matches only the same request code and an intent equal in action,
        // data, type, component and categories, with extras ignored.
        android.app.PendingIntent pending = android.app.PendingIntent.getBroadcast(context, requestCode, intent,
                android.app.PendingIntent.FLAG_NO_CREATE | android.app.PendingIntent.FLAG_IMMUTABLE);
        if (pending == null) {
            return;
        }
        android.app.AlarmManager alarmManager = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(pending);
        }
        // Cancelling the PendingIntent as well makes later FLAG_NO_CREATE lookups return null.
        pending.cancel();
    }

    /** Creates the folder and its missing parents; true when it exists afterwards. */
    public static boolean createFolder(String path) {
        File folder = new File(path);
        // An existing folder gives true at once; if a plain file sits at the path, mkdirs fails
        // and false is returned.
        return folder.isDirectory() || folder.mkdirs();
    }

    /** Logs a failure of any kind (see {@link #logException(Exception, boolean)}). */
    public static void logException(Throwable t, boolean online) {
        Log.w("StringUtils", online ? "online" : "offline", t);
    }

    /** Logs the error with the message, when logging is enabled. */
    public static void logError(Exception e, boolean loggingEnabled, String message) {
        if (loggingEnabled) {
            Log.e("StringUtils", message, e);
        }
    }

    /** Same as {@link #toText(Object)}. */
    public static String toStringOrEmpty(Object value) {
        return toText(value);
    }

    /** Focuses the field and opens the soft keyboard on it. */
    public static void showKeyboard(android.widget.EditText editText) {
        if (editText == null) {
            return;
        }
        // The field is focused first, since showSoftInput acts on the view that holds focus.
        editText.requestFocus();
        android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager)
                editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
        }
    }

    // ---- members used by ExpenseSync and ActionDispatcher ----

    /** Same as {@link #optIntOrDefault}. */
    public static int optInt(int fallback, String key, JSONObject json) {
        return optIntOrDefault(fallback, key, json);
    }

    /** The character of an icon-font code point (e.g. 0xe601) as text; "" for 0 or an invalid code point. */
    public static String toSymbol(int codePoint) {
        // 0, negative numbers and values above 0x10FFFF give ""; a code point above 0xFFFF becomes
        // a two-char string.
        if (codePoint <= 0 || !Character.isValidCodePoint(codePoint)) {
            return "";
        }
        return new String(Character.toChars(codePoint));
    }

    /** The text trimmed; "" for null or the JSON text "null". */
    public static String normalize(String text) {
        if (text == null) {
            return "";
        }
        String trimmed = text.trim();
        // Trimming happens before the check, so " null " gives "" too.
        return "null".equals(trimmed) ? "" : trimmed;
    }

    /** first unless it is null or empty, else second. */
    public static String firstNonEmpty(String first, String second) {
        // "" counts as missing, so firstNonEmpty("", "b") gives "b"; second is returned even when
        // it is empty itself.
        return isNullOrEmpty(first) ? second : first;
    }

    /** The last path segment of a URL, without query or fragment; "" when there is none. */
    public static String fileNameFromUrl(String url) {
        if (isNullOrEmpty(url)) {
            return "";
        }
        String path = url;
        // The query is cut off before the fragment, so "a/b/c.pdf?v=2#top" gives "c.pdf", and a
        // URL ending in "/" gives "".
        int cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    /** True for null, an empty text, or an object whose text is empty. */
    public static boolean isNullOrEmpty(Object value) {
        // Java picks this overload only when the argument's static type is Object; it is also true
        // for an object whose toString is "".
        return value == null || value.toString().isEmpty();
    }

    /** Same as {@link #parseJsonObject}. */
    public static JSONObject parse(String text) {
        return parseJsonObject(text);
    }

    /**
     * Packs the files of the folder (sub-folders included, paths relative to it) into a zip at
     * zipPath. False when the folder is missing or writing fails.
     */
    public static boolean zip(String folderPath, String zipPath) {
        if (isNullOrEmpty(folderPath) || isNullOrEmpty(zipPath)) {
            return false;
        }
        File folder = new File(folderPath);
        if (!folder.isDirectory()) {
            return false;
        }
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(
                new java.io.BufferedOutputStream(new java.io.FileOutputStream(zipPath)))) {
            // Entries are named relative to the folder: a.txt and sub/b.txt inside it become
            // "a.txt" and "sub/b.txt"; empty sub-folders produce no entry.
            zipFolder(folder, "", out);
            return true;
        } catch (java.io.IOException e) {
            // The stream is already closed when the catch runs, so the partly written zip file can
            // be deleted.
            new File(zipPath).delete();
            return false;
        }
    }

    private static void zipFolder(File folder, String prefix, java.util.zip.ZipOutputStream out) throws java.io.IOException {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        byte[] buffer = new byte[8192];
        for (File file : files) {
            String name = prefix + file.getName();
            if (file.isDirectory()) {
                // A sub-folder's name plus "/" becomes the prefix for every entry inside it.
                zipFolder(file, name + "/", out);
                continue;
            }
            out.putNextEntry(new java.util.zip.ZipEntry(name));
            try (InputStream in = new java.io.FileInputStream(file)) {
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            }
            out.closeEntry();
        }
    }

    /** True for null, and for a value whose text is empty or "null". */
    public static boolean isEmptyValue(Object value) {
        if (value == null) {
            return true;
        }
        String text = value.toString();
        // JSONObject.NULL prints as "null", so it counts as empty here.
        return text.isEmpty() || "null".equals(text);
    }

    /** True for a null or empty list. */
    public static boolean isEmptyList(java.util.List<?> list) {
        return list == null || list.isEmpty();
    }

    /** The colour of a "#RRGGBB" or "RRGGBB" text, or the fallback when it is empty or not a colour. */
    public static int colorOrDefault(int fallback, String text) {
        if (text == null || text.trim().isEmpty()) {
            return fallback;
        }
        String value = text.trim();
        try {
            // A "#" is added when missing, so "ff0000" parses as red; eight-digit #AARRGGBB values
            // parse too, while a name like "red" becomes "#red" and gives the fallback.
            return android.graphics.Color.parseColor(value.startsWith("#") ? value : "#" + value);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    /** A duration as hours and minutes, e.g. "1 h 30 min" or "45 min". */
    public static String formatDuration(long millis, android.content.Context context) {
        // Milliseconds are cut down to whole minutes: 5,400,000 ms is 90 minutes and gives "1 h 30
        // min", and anything under a minute gives "0 min".
        long minutes = java.util.concurrent.TimeUnit.MILLISECONDS.toMinutes(millis);
        long hours = minutes / 60;
        long rest = minutes % 60;
        StringBuilder sb = new StringBuilder();
        if (hours > 0) {
            sb.append(hours).append(" h ");
        }
        if (rest > 0 || hours == 0) {
            sb.append(rest).append(" min");
        }
        return sb.toString();
    }

    /** Hours and minutes in the device's 12- or 24-hour style. */
    public static java.time.format.DateTimeFormatter getTimeFormatter(android.content.Context context) {
        // is24HourFormat follows the user's device setting and picks "HH:mm" (14:05) or "h:mm a"
        // (2:05 PM).
        return java.time.format.DateTimeFormatter.ofPattern(
                android.text.format.DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a", java.util.Locale.getDefault());
    }

    /** The link with "http://" put before it when it names no scheme; empty stays empty. */
    public static String withScheme(String url) {
        // A text containing "://" already names a scheme and is returned as it is, as are null and
        // "".
        if (url == null || url.isEmpty() || url.contains("://")) {
            return url;
        }
        return "http://" + url;
    }
}
