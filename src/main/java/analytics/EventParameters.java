/*
 * Fluent builder that puts string parameters into one Bundle and returns itself for chaining.
 */
package analytics;

import android.os.Bundle;

/** Builds the parameter bundle of an analytics event. */
public class EventParameters {

    public final Bundle bundle = new Bundle();

    public EventParameters param(String key, String value) {
        bundle.putString(key, value);
        return this;
    }
}
