package com.velbevik.view.travel.destination;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The screen of a trip's destination. Like GuidesActivity, it applies a language change at once
 * (see GeneralSettingsFragment.onLocaleSelected).
 */
public class TripEntryActivity extends AppCompatActivity {
}
