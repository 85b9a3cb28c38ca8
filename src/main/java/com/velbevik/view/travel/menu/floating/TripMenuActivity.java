/*
 * Shows the trip menu: the trip's name from the intent, and the agency logo, which the logo view
 * loads from the given address with a MultiTypeDelegate as its callback.
 */
package com.velbevik.view.travel.menu.floating;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.acis.guides.R;

import app.dispatch.MultiTypeDelegate;
import core.RemoteImageView;

/**
 * The trip menu over the trip: the agency's logo (extra "logo_url"; the client icon when it cannot
 * be loaded) and the trip's name (extra "title").
 */
public class TripMenuActivity extends AppCompatActivity {

    public static final String EXTRA_LOGO_URL = "logo_url";
    public static final String EXTRA_TITLE = "title";

    /** The views of the screen. */
    public static class Binding {
        public final View logo;
        public final TextView title;

        /**
         * Looked up after setContentView so both views exist; the logo is kept as a plain View and
         * cast where it is loaded.
         */
        Binding(AppCompatActivity activity) {
            logo = activity.findViewById(R.id.trip_menu_logo);
            title = activity.findViewById(R.id.trip_menu_title);
        }
    }

    public Binding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_menu);
        binding = new Binding(this);
        // A missing title extra leaves the title empty.
        binding.title.setText(getIntent().getStringExtra(EXTRA_TITLE));
        ((RemoteImageView) binding.logo).load(getIntent().getStringExtra(EXTRA_LOGO_URL), new MultiTypeDelegate(this, 0));
    }
}
