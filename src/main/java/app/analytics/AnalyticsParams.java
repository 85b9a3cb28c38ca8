/*
 * Chainable holder of an analytics event's string parameters in one Bundle; put returns the same
 * instance.
 */
package app.analytics;

import android.os.Bundle;

/** Parameters of an analytics event. */
public class AnalyticsParams {

    public final Bundle bundle = new Bundle();

    public AnalyticsParams() {
    }

    public AnalyticsParams put(String key, String value) {
        bundle.putString(key, value);
        return this;
    }
}
