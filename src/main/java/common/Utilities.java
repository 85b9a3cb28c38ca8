package common;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.text.Html;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import config.ApiConfig;
import fragments.FragmentUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;

import webview.WebViewDialog;

/** Small text, value and action helpers. */
public final class Utilities {

    private static final String TAG = "Utilities";

    private Utilities() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /** The value, or the fallback when the value is empty; never null. */
    public static String orDefault(String value, String fallback) {
        if (!isEmpty(value)) {
            return value;
        }
        return fallback == null ? "" : fallback;
    }

    public static int parseInt(int defaultValue, String text) {
        if (text == null) {
            return defaultValue;
        }
        try {
            // Trims first, so " 42 " gives 42; blank text, "4.2", or values beyond int range like
            // "3000000000" give defaultValue.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** Parses a JSON object; empty or bad text gives an empty object. */
    public static JSONObject parseJson(String text) {
        if (isEmpty(text)) {
            return new JSONObject();
        }
        // A top-level array such as "[1]" also throws here, so callers always get an object to
        // read from.
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** String.format in the app's locale. */
    public static String format(Application application, String format, Object... args) {
        // Uses the first locale of the app's configuration so formatting follows the app's
        // language; the system default is used only when that slot is null.
        Locale locale = application.getResources().getConfiguration().getLocales().get(0);
        return String.format(locale == null ? Locale.getDefault() : locale, format, args);
    }

    /** HTML text as styled text; plain text stays plain. */
    public static CharSequence toStyledText(String text, boolean trimTrailingLines, Object unused1, Object unused2) {
        if (text == null) {
            return "";
        }
        // Plain text goes through fromHtml too, so entities such as &amp; are still decoded.
        CharSequence styled = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        if (trimTrailingLines) {
            int end = styled.length();
            // Walks back past trailing whitespace: "Hi\n\n" (length 4) stops at end 2 and keeps
            // "Hi"; text that is all whitespace becomes empty.
            while (end > 0 && Character.isWhitespace(styled.charAt(end - 1))) {
                end--;
            }
            styled = styled.subSequence(0, end);
        }
        return styled;
    }

    public static boolean isOnline(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        // Requires an active network that reports internet capability; it does not require a
        // validated network, so a captive portal still counts as online.
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /** True when the fragment is attached to a live activity and has a context. */
    public static boolean isFragmentReady(Fragment fragment) {
        // The FragmentUtils check runs first, so getContext is only called on a fragment that
        // passed it.
        return !FragmentUtils.isFragmentInvalid(fragment) && fragment.getContext() != null;
    }

    /** Version name of the app, or null. */
    public static String getAppVersion(Context context) {
        if (context == null) {
            return null;
        }
        try {
            // Flag 0 asks for no extra package data; any failure yields null, like a null context.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            return null;
        }
    }

    public static void logException(Throwable throwable, boolean report) {
        // report picks the level: error with a fixed message, or warning carrying only the
        // throwable.
        if (report) {
            Log.e(TAG, "reported exception", throwable);
        } else {
            Log.w(TAG, throwable);
        }
    }

    /** Opens a wa.me link in WhatsApp when installed, else wherever the system opens it. */
    public static void openWhatsApp(FragmentActivity activity, String link) {
        if (FragmentUtils.isActivityInvalid(activity) || isEmpty(link)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Pinning the package skips the app chooser; without WhatsApp the intent stays implicit so
        // a browser can open the link.
        if (isPackageInstalled(activity, "com.whatsapp")) {
            intent.setPackage("com.whatsapp");
        }
        startSafely(activity, intent);
    }

    /** Launches the installed app, else its store page. */
    public static void openApp(FragmentActivity activity, String packageName) {
        if (FragmentUtils.isActivityInvalid(activity)) {
            return;
        }
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        }
        startSafely(activity, intent);
    }

    /** Links to articles of the app's content: a path with an /articles/ segment on the backend. */
    public static boolean isArticleLink(String link) {
        if (isEmpty(link) || !link.startsWith("http")) {
            return false;
        }
        Uri uri = Uri.parse(link);
        // Subdomains of ApiConfig.host also match, since only the host's ending is compared.
        return uri.getHost() != null && uri.getHost().endsWith(ApiConfig.host)
                && uri.getPath() != null && uri.getPath().contains("/articles/");
    }

    /**
     * Shows an article: "mtrip://article?url=..." opens that URL, other mtrip://article links the
     * backend article of the id; http links open as they are.
     */
    public static void openArticle(String link, int articleId, boolean showToolbar, boolean shareable,
                                   boolean fullScreen, boolean external, FragmentActivity activity) {
        if (FragmentUtils.isActivityInvalid(activity) || isEmpty(link)) {
            return;
        }
        String url = link;
        if (link.startsWith("mtrip://article")) {
            Uri uri = Uri.parse(link);
            String target = uri.getQueryParameter("url");
            if (!isEmpty(target)) {
                url = target;
            } else {
                String id = articleId > 0 ? String.valueOf(articleId) : uri.getLastPathSegment();
                url = ApiConfig.BASE_URL + "/articles/" + id;
            }
        }
        // Only the id, URL and the toolbar, shareable and full-screen flags vary; every other
        // argument is the same fixed value for all articles.
        WebViewDialog.show(articleId, url, showToolbar, "", null, -1, shareable, -1, fullScreen, false, false,
                null, new HashMap<>(), false, activity.getSupportFragmentManager());
    }

    static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // getPackageInfo throws when the package is not found, so any exception reads as not
            // installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static void startSafely(Context context, Intent intent) {
        try {
            // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, which
            // the platform requires outside an activity task.
            if (!(context instanceof android.app.Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            logException(e, false);
        }
    }
}
