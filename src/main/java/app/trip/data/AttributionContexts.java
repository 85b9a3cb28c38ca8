/*
 * Thin wrappers over the Context attribution-tag calls, which exist only from API 30; callers must
 * check that Build.VERSION.SDK_INT is at least 30 before calling either one.
 */
package app.trip.data;

import android.content.Context;

import androidx.annotation.RequiresApi;

/** Context attribution tags (API 30+). */
final class AttributionContexts {

    private AttributionContexts() {
    }

    @RequiresApi(30)
    static String getAttributionTag(Context context) {
        return context.getAttributionTag();
    }

    @RequiresApi(30)
    static Context createAttributionContext(Context context, String attributionTag) {
        return context.createAttributionContext(attributionTag);
    }
}
