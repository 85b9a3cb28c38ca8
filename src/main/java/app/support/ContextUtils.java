/*
 * Turns a null context into an immediate IllegalStateException and otherwise returns the same
 * context.
 */
package app.support;

import android.content.Context;

/** Context checks. */
public final class ContextUtils {

    private ContextUtils() {
    }

    /** Fails early on a missing context. */
    public static Context ensure(Context context) {
        if (context == null) {
            throw new IllegalStateException("No context");
        }
        return context;
    }
}
