/*
 * Static helpers that start activities and other apps from a FragmentActivity, and build the
 * support report text. Every launcher first checks the activity with
 * FragmentUtils.isActivityInvalid and returns silently when it is invalid or the input is blank.
 * Deep links and plain links fall back to an error text when no app can open them. launchActivity
 * and startActivity both end in launchIntent, which adds the clear-top flags when asked.
 */
package app.actions;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import androidx.fragment.app.FragmentActivity;

import java.util.Locale;

import app.common.AuthHelper;
import fragments.FragmentUtils;

/** Starts the app's screens and builds the device report for support e-mails. */
public final class ActivityLauncher {

    private ActivityLauncher() {
    }

    /**
     * The device and app details support needs to answer a request: app name and version,
     * Android version, device, language and the signed-in user id.
     */
    public static String buildSupportInfo(Context context) {
        // These defaults are printed when the package lookup fails: an empty name and code 0.
        String versionName = "";
        long versionCode = 0;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
            // versionCode is deprecated from API 28, where getLongVersionCode returns the full
            // long value.
            versionCode = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
        } catch (Exception ignored) {
            // An unknown package leaves the version empty.
        }
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        StringBuilder sb = new StringBuilder();
        sb.append("-----------------------------\n");
        sb.append("App: ").append(label).append(' ').append(versionName).append(" (").append(versionCode).append(")\n");
        sb.append("Package: ").append(context.getPackageName()).append('\n');
        sb.append("Android: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        sb.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
        sb.append("Language: ").append(Locale.getDefault().toString()).append('\n');
        sb.append("User: ").append(AuthHelper.getUserId(context)).append('\n');
        return sb.toString();
    }

    /**
     * Starts the intent from the activity. With clearTop an instance of the target already in
     * the task is brought back instead of stacking a second one.
     */
    public static void launchIntent(FragmentActivity activity, Intent intent, boolean clearTop) {
        if (FragmentUtils.isActivityInvalid(activity) || intent == null) {
            return;
        }
        if (clearTop) {
            // CLEAR_TOP removes the activities above an existing instance, and SINGLE_TOP hands
            // that instance the intent instead of creating a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        activity.startActivity(intent);
    }

    /** Starts the activity class (see {@link #launchIntent}). */
    public static void launchActivity(FragmentActivity activity, Class<?> activityClass, boolean clearTop) {
        if (FragmentUtils.isActivityInvalid(activity)) {
            return;
        }
        launchIntent(activity, new Intent(activity, activityClass), clearTop);
    }

    /** Same as {@link #launchActivity}: menu entries start their screens through it. */
    public static void startActivity(FragmentActivity activity, Class<?> activityClass, boolean clearTop) {
        launchActivity(activity, activityClass, clearTop);
    }

    /**
     * Opens an in-app deep link ("ap" parameter of mtrip://deeplink). A link with a scheme is
     * handed to the system; a bare path is resolved against the app's own mtrip:// scheme.
     */
    public static void openDeepLink(FragmentActivity activity, String link) {
        if (FragmentUtils.isActivityInvalid(activity) || link == null || link.trim().isEmpty()) {
            return;
        }
        // Trimmed first, so spaces around the value do not end up in the parsed URI.
        String target = link.trim();
        // Example: "trip/42" has no "://", so it becomes the app's own scheme followed by
        // "trip/42"; any value containing "://" is parsed unchanged.
        Uri uri = Uri.parse(target.contains("://") ? target : "mtrip://" + target);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Restricting the intent to this package keeps the link inside the app; when nothing here
        // resolves it, the package is cleared so another app may handle it.
        intent.setPackage(activity.getPackageName());
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            intent.setPackage(null);
        }
        try {
            activity.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            // When no activity handles the link at all, it is shown as an error text.
            app.util4.AppHelper.showErrorText(target, activity);
        }
    }

    /**
     * Opens the feedback screen for a place's information (contact, opening hours, prices,
     * transport), pre-filled with what the app shows now.
     */
    public static void showInfoFeedback(String title, String currentInfo, types.InfoType type, int poiId,
                                        androidx.fragment.app.FragmentManager fragmentManager) {
        // The type name is lowercased with Locale.US, so the key does not depend on the device
        // language (for example Turkish dotless i); null info is sent as an empty string.
        dialogs.FeedbackDialog.show(type.name().toLowerCase(Locale.US), title, currentInfo == null ? "" : currentInfo,
                poiId, fragmentManager);
    }

    /** Opens a document or web link with the app that handles it (a browser, a PDF viewer, ...). */
    public static void open(FragmentActivity activity, String link) {
        if (FragmentUtils.isActivityInvalid(activity) || link == null || link.trim().isEmpty()) {
            return;
        }
        // Unlike openDeepLink, the link is parsed as given, with no scheme added and no package
        // set, so any app may take it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link.trim()));
        try {
            activity.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            app.util4.AppHelper.showErrorText(link, activity);
        }
    }
}
