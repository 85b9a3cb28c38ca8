/*
 * Hosts a trip item's form, which is created by class name from the FORM extra and given all of
 * the intent's extras as its arguments.
 */
package com.velbevik.view.travel.segment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.velbevik.view.BaseActivity;

/**
 * Hosts a trip item's form (extra FORM: its fragment class; the extras are its arguments). The
 * form finishes it, a transport's delete with result 816, and the trip screen then reloads.
 */
public class TripItemFormActivity extends BaseActivity {

    public static final String EXTRA_FORM = "FORM";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the form itself, and adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            Fragment form = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(),
                    getIntent().getStringExtra(EXTRA_FORM));
            form.setArguments(getIntent().getExtras());
            // commitNow attaches the form before onCreate returns.
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, form).commitNow();
        }
    }
}
