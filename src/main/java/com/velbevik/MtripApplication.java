package com.velbevik;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The application: holds the analytics instance that the trip code writes user properties to.
 */
public class MtripApplication extends Application {
    public FirebaseAnalytics firebaseAnalytics;

    @Override
    public void onCreate() {
        super.onCreate();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }
}
