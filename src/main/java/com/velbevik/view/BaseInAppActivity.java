/*
 * Base for upgrade-selling screens, whose buy request only shows a long toast saying purchases are
 * unavailable.
 */
package com.velbevik.view;

import android.widget.Toast;

/**
 * Screens that sell guide upgrades. No billing service is available to the app, so a purchase
 * request always ends unpaid: the user is told and nothing is unlocked.
 */
public class BaseInAppActivity extends BaseActivity {

    /** Asks to buy the upgrade from this screen. */
    public static void onRequestBuy(BaseActivity activity) {
        // A null or finishing screen is ignored without any message.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Toast.makeText(activity, com.acis.guides.R.string.In_app_purchases_are_not_available, Toast.LENGTH_LONG).show();
    }
}
