package com.velbevik.view.guide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.velbevik.view.BaseActivity;

import app.trip.DestinationOpener;
import app.trip.DestinationRecord;
import app.trip.DestinationStore;
import app.util5.SqlDatabase;
import tasks.EventBus;

/** Hosts the guide screen (GuideActivityFragment) of the destination opened last ({@link DestinationStore#current}). */
public class GuideActivity extends BaseActivity {

    /** Opens the destination (DestinationOpener.openDestination), then shows its guide. */
    public static void openDestination(DestinationRecord record, FragmentActivity activity) {
        Context context = activity.getApplicationContext();
        EventBus.executeInBackground(() -> {
            DestinationOpener.openDestination(record.guideSku, record.voyageId, record.destinationId, record.focusPoiId,
                    false, SqlDatabase.getInstance(context));
            EventBus.runOnMain(() -> open(activity));
        });
    }

    /** Shows the guide screen; one already open comes to the front with the current destination. */
    public static void open(FragmentActivity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Intent intent = new Intent(activity, GuideActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            showCurrent();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showCurrent();
    }

    void showCurrent() {
        DestinationRecord record = DestinationStore.current;
        if (record == null) {
            finish();
            return;
        }
        GuideActivityFragment fragment = new GuideActivityFragment();
        Bundle args = new Bundle();
        args.putString(GuideActivityFragment.ARG_GUIDE_SKU, record.guideSku);
        args.putInt(GuideActivityFragment.ARG_DESTINATION_ID, record.destinationId);
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
    }
}
