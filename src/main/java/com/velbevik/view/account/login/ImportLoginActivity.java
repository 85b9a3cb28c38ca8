/*
 * Shows ImportLoginFragment as the whole content of the screen.
 */
package com.velbevik.view.account.login;

import android.os.Bundle;

import com.velbevik.view.BaseActivity;

/** Hosts the booking-code import (ImportLoginFragment), which finishes it with result 855 once the traveller is signed in. */
public class ImportLoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start: after recreation the fragment manager restores the fragment, and
        // replacing it would discard its state.
        if (savedInstanceState == null) {
            // commitNow runs the transaction at once, so the fragment is attached before onCreate
            // returns.
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new ImportLoginFragment()).commitNow();
        }
    }
}
