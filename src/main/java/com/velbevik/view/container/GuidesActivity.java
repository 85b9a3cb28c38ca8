/*
 * Sets up the launcher screen. It lays out the guides view and attaches a trip-list observer to
 * its own lifecycle. On first creation it also adds the splash fragment over everything and passes
 * any launch link to TripQueries.handleMenuItem. When the splash fragment posts its DONE result
 * and no session exists, the guides layout is hidden and the login fragment is added over the
 * content. A static counter goes up in onCreate and down in onDestroy.
 */
package com.velbevik.view.container;

import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.acis.guides.R;

import com.velbevik.view.splashscreen.SplashScreenFragment;
import com.velbevik.view.travel.segment.TripCreateFragment;

import app.common.AuthHelper;
import app.trip.data.TripQueries;
import login.LoginFragment;
import trips.DeepLinkMessage;

/**
 * The launcher: the user's guides. A link in the launch intent (mtrip://settings, ...) is handed to
 * the program's menu dispatcher.
 */
public class GuidesActivity extends AppCompatActivity implements map.ExploreMapHost {
    public static final int START_MODE = 0;
    public static int instanceCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instanceCount++;
        setContentView(R.layout.activity_guides);
        findViewById(R.id.add_trip_button).setOnClickListener(v -> TripCreateFragment.open(this, R.id.guides_container, true));
        // The start screen first; past it, the login screen when nobody is signed in.
        getSupportFragmentManager().setFragmentResultListener(SplashScreenFragment.DONE, this, (key, result) -> {
            if (!AuthHelper.hasSession(this)) {
                findViewById(R.id.guides_root).setVisibility(android.view.View.GONE);
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, new LoginFragment()).commit();
            }
        });
        // After a recreation the fragment manager restores the splash fragment itself, so adding
        // it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SplashScreenFragment()).commit();
        }
        getLifecycle().addObserver(new GuidesTripList(this, findViewById(R.id.guides_trip_list)));
        Uri link = getIntent().getData();
        // Runs only on first creation, so a rotation does not act on the same link twice. The
        // message carries -1, the link's host and the full link text.
        if (link != null && savedInstanceState == null) {
            TripQueries.handleMenuItem(false, new DeepLinkMessage(-1, link.getHost(), link.toString()), this);
        }
    }

    @Override
    public void openExploreMap() {
        map.ExploreMapActivity.open(this);
    }

    @Override
    protected void onDestroy() {
        instanceCount--;
        super.onDestroy();
    }
}
