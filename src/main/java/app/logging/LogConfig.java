/*
 * Decides from connectivity alone: forContext returns StringUtils.isOnline, so its answer changes
 * as the device goes online or offline.
 */
package app.logging;

import android.content.Context;

import common.StringUtils;

/** Where logged exceptions go for a context. */
public final class LogConfig {

    private LogConfig() {
    }

    /** True when exceptions logged from this context can be reported online (the device is online). */
    public static boolean forContext(Context context) {
        return StringUtils.isOnline(context);
    }
}
