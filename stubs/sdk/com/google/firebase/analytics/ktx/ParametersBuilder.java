// Stand-in for the Firebase Analytics KTX SDK (com.google.firebase:firebase-analytics-ktx), not the real library.
package com.google.firebase.analytics.ktx;

import android.os.Bundle;

/** Collects event parameters into a Bundle. */
public final class ParametersBuilder {

    private final Bundle bundle = new Bundle();

    public ParametersBuilder() {
    }

    public Bundle getBundle() {
        return bundle;
    }

    public void param(String key, String value) {
        bundle.putString(key, value);
    }

    public void param(String key, long value) {
        bundle.putLong(key, value);
    }

    public void param(String key, double value) {
        bundle.putDouble(key, value);
    }
}
