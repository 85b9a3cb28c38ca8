/*
 * Shows the guide of the destination held in the static DestinationStore.current. openDestination
 * runs DestinationOpener in the background and then calls open, whose flags reuse an existing
 * instance. Both onCreate and onNewIntent end in showCurrent, which swaps in a new
 * GuideActivityFragment and checks in the background whether content must be downloaded. The
 * download dialogs report their buttons back through the ButtonListener methods, which can retry,
 * reset and leave, or show the contact dialog.
 */
package com.velbevik.view.guide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.acis.guides.R;
import com.velbevik.view.BaseActivity;

import app.trip.DestinationOpener;
import app.trip.DestinationRecord;
import app.trip.DestinationStore;
import app.trip.query.TripQueries;
import app.util5.SqlDatabase;
import download.DownloadTask;
import tasks.EventBus;

/** Hosts the guide screen (GuideActivityFragment) of the destination opened last ({@link DestinationStore#current}). */
public class GuideActivity extends BaseActivity implements dialogs.DialogHelper.ButtonListener {

    /** Opens the destination (DestinationOpener.openDestination), then shows its guide. */
    public static void openDestination(DestinationRecord record, FragmentActivity activity) {
        // Only the application context goes to the database; the activity itself is used on the
        // main thread to start the screen.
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
        // If an instance already exists in the task, the screens above it are cleared and the
        // intent goes to its onNewIntent instead of creating a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment, so it is built only on first
        // creation.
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
            // Without a current destination there is nothing to show, so the screen closes.
            finish();
            return;
        }
        GuideActivityFragment fragment = new GuideActivityFragment();
        Bundle args = new Bundle();
        args.putString(GuideActivityFragment.ARG_GUIDE_SKU, record.guideSku);
        args.putInt(GuideActivityFragment.ARG_DESTINATION_ID, record.destinationId);
        fragment.setArguments(args);
        // commitNow attaches the fragment before the download check starts, replacing any guide
        // shown earlier.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        downloadIfMissing(record);
    }

    /** A destination whose guide content is not on the device (ZDOWNLOADSTATUS 10) downloads it, when online. */
    void downloadIfMissing(DestinationRecord record) {
        Context context = getApplicationContext();
        EventBus.executeInBackground(() -> {
            try (android.database.Cursor cursor = SqlDatabase.getInstance(context).rawQuery(
                    "select 1 from ZTI_DESTINATION where ZID=? and ifnull(ZDOWNLOADSTATUS,0)!=10",
                    new String[]{String.valueOf(record.destinationId)})) {
                // The query returns a row only when the destination's status, with null read as 0,
                // is anything other than 10. No row, including for an unknown destination id,
                // means no download.
                if (!cursor.moveToFirst()) {
                    return;
                }
            }
            EventBus.runOnMain(() -> {
                // Skipped when the activity finished while the query ran, or when
                // checkNetworkOrShowLater returns false.
                if (!isFinishing() && app.util4.AppHelper.checkNetworkOrShowLater(
                        R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_downloading_your_guides, this)) {
                    TripQueries.showDownloadTask(DownloadTask.guideUrl(record.guideSku), -1, -1, record.destinationId, this, this);
                }
            });
        });
    }

    /** Stop of the progress asks whether to abort; Cancel of that question shows the progress again; "Contact us" of a failed download. */
    @Override
    public void onPositiveBtnClick(int dialogId, String tag, Object data) {
        if (dialogId == DownloadTask.PROGRESS_DIALOG) {
            app.util4.AppHelper.showAbortDownloadDialog(null, this);
        } else if (dialogId == 57900) {
            DownloadTask.showProgress(this);
        } else if (dialogId == 57000) {
            contactus.ContactDialog.show(getSupportFragmentManager());
        }
    }

    /** OK of the abort question resets the download and leaves the guide; "try again" of a failed download downloads again. */
    @Override
    public void onNegativeBtnClick(int dialogId, String tag, Object data) {
        DestinationRecord record = DestinationStore.current;
        // A null current destination leaves both branches idle. The reset runs in the background
        // while the screen closes at once.
        if (dialogId == 57900 && record != null) {
            Context context = getApplicationContext();
            EventBus.executeInBackground(() -> app.trip.data.TripQueries.resetDownloadStatus(record.guideSku, SqlDatabase.getInstance(context)));
            finish();
        } else if (dialogId == 57000 && record != null) {
            downloadIfMissing(record);
        }
    }

    @Override
    public void onNeutralBtnClick(int dialogId, String tag, Object data) {
    }
}
