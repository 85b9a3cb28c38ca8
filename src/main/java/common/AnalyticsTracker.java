/*
 * Wraps FirebaseAnalytics for named events. logEvent and track run every name through toEventName
 * first, trackScreen logs "screen_view" with the screen's name, and flush sends each queued
 * ActionLog through logEvent. A null context or null name drops the call silently.
 */
package common;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/** Named analytics events. */
public final class AnalyticsTracker {

    private AnalyticsTracker() {
    }

    /** Logs an event without parameters. */
    public static void logEvent(Context context, String name) {
        if (context == null || name == null) {
            return;
        }
        FirebaseAnalytics.getInstance(context).logEvent(toEventName(name), new Bundle());
    }

    /** Analytics event names allow letters, digits and underscores only. */
    static String toEventName(String name) {
        // Each disallowed character becomes one underscore, so "Add travel" gives "Add_travel" and
        // "Sign-up!" gives "Sign_up_".
        String cleaned = name.replaceAll("[^A-Za-z0-9_]", "_");
        // A name longer than 40 characters keeps only its first 40.
        return cleaned.length() > 40 ? cleaned.substring(0, 40) : cleaned;
    }

    /** Logs a screen view under the screen's name. */
    public static void trackScreen(Context context, String screenName) {
        if (context == null || screenName == null) {
            return;
        }
        Bundle params = new Bundle();
        params.putString("screen_name", screenName);
        FirebaseAnalytics.getInstance(context).logEvent("screen_view", params);
    }

    /** Logs a named user action ("Add travel", "Search accommodation", ...). */
    public static void track(Context context, String name) {
        logEvent(context, name);
    }

    /** Logs an event with its parameters ("sign_up" with result success / failed, ...). */
    public static void logEvent(Context context, String name, Bundle params) {
        if (context == null || name == null) {
            return;
        }
        // A null bundle is replaced by an empty one.
        FirebaseAnalytics.getInstance(context).logEvent(toEventName(name), params == null ? new Bundle() : params);
    }

    /** Attributes the following events to the user. */
    public static void setUserId(Context context, String userId) {
        if (context == null) {
            return;
        }
        FirebaseAnalytics.getInstance(context).setUserId(userId);
    }

    /** Sends the queued action logs (analytics.ActionLog), each under its "action" name. */
    public static void flush(Context context) {
        for (analytics.ActionLog log : analytics.ActionLog.drainPending()) {
            // The whole bundle goes out as the parameters, its "action" entry included; a log
            // without "action" is sent under the event name "action".
            String name = log.params.getString("action");
            logEvent(context, name != null ? name : "action", log.params);
        }
    }
}
