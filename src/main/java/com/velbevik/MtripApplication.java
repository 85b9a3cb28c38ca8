/*
 * Application entry point. When the process starts, it creates the analytics instance kept in a
 * public field and installs the program's own WorkManager through WorkManagerImpl.setDelegate.
 */
package com.velbevik;

import android.app.Application;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.util4.AppHelper;

/**
 * The application: holds the analytics instance that the trip code writes user properties to, and
 * starts the WorkManager that the workers run on.
 */
public class MtripApplication extends Application {
    public FirebaseAnalytics firebaseAnalytics;

    @Override
    public void onCreate() {
        super.onCreate();
        // Until this runs, the field is null, so nothing may read it before the application's
        // onCreate.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The program's own WorkManager: the workers it names are enqueued and cancelled through it.
        WorkManagerImpl.setDelegate(AppHelper.createWorkManager(this, new Configuration.Builder().build()));
    }
}
