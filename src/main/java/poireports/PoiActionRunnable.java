package poireports;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.acis.guides.R;

import com.velbevik.view.browse.list.favorite.workers.FavoriteSaveWorker;

import app.util5.SqlDatabase;
import fragments.FragmentUtils;
import tasks.EventBus;

/**
 * An action on a place shown at a position of the pager; kind 2 toggles the place in the
 * favourites (ZPOI.ZFAVORITE).
 */
public class PoiActionRunnable implements Runnable {

    public static final int KIND_TOGGLE_FAVORITE = 2;

    private final FragmentActivity activity;
    private final int poiId;
    private final int kind;

    public PoiActionRunnable(FragmentActivity activity, int poiId, int position, int kind) {
        this.activity = activity;
        this.poiId = poiId;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (FragmentUtils.isActivityInvalid(activity) || kind != KIND_TOGGLE_FAVORITE) {
            return;
        }
        Context context = activity.getApplicationContext();
        EventBus.executeInBackground(() -> {
            boolean favorite = toggleFavorite(SqlDatabase.getInstance(context), poiId);
            EventBus.runOnMain(() -> Toast.makeText(context,
                    favorite ? R.string.Added_to_favorites : R.string.Removed_from_favorites, Toast.LENGTH_SHORT).show());
        });
    }

    /** Flips the place's favourite flag; returns the new state. */
    static boolean toggleFavorite(SqlDatabase db, int poiId) {
        boolean favorite = false;
        try (Cursor cursor = db.rawQuery("select ifnull(ZPOI.ZFAVORITE,0) from ZPOI where ZPOI.ZIDMTRIP=? limit 1",
                new String[]{String.valueOf(poiId)})) {
            if (cursor != null && cursor.moveToFirst()) {
                favorite = cursor.getInt(0) == 1;
            }
        }
        ContentValues values = new ContentValues();
        values.put("ZFAVORITE", favorite ? 0 : 1);
        db.update("ZPOI", "ZIDMTRIP=?", values, new String[]{String.valueOf(poiId)});
        FavoriteSaveWorker.enqueue(db.context);
        return !favorite;
    }
}
