/*
 * Maps ZPICTURE rows to and from the picture sync. queryPictures selects the user's pictures that
 * have a file name, filtered by upload state, and readPicture turns each row of that cursor into a
 * JSON object. save writes a picture back as an upsert keyed by file name and POI ids, and
 * schedules the favourite save worker for pictures taken here. deletePictures removes the pictures
 * of whole guides, found through POI, city and guide, and optionally their files too.
 */
package app.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.view.browse.list.favorite.workers.FavoriteSaveWorker;

import app.storage.FileStorage;
import app.util.MapAppUtils;
import app.util5.SqlDatabase;
import dao.SkuList;
import tasks.BackgroundTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * A picture the user took for a POI (a ZPICTURE row), and the queries the picture sync runs. The
 * POI is named by its guide id (poiId, ZPOI), its shared user-POI id (userPoiId, ZPOIIDSHARE) or,
 * for a POI the server has not seen yet, its local id (ZPOIIDLOCAL). ZDATE holds epoch seconds.
 */
public class PictureQueries {

    /**
     * -1, like 0, means no guide POI: readPicture only counts ids above 0 as set, and save folds
     * everything at or below 0 to 0.
     */
    public int poiId = -1;
    public int userPoiId = -1;
    public String poiLocalId;
    public int userId;
    public int position;
    public int guideId;
    public OffsetDateTime date;
    public String imagePath;
    public String imageFileName;
    public double latitude;
    public double longitude;

    public PictureQueries() {
    }

    /**
     * The user's pictures (ZUSERID above 0) that are uploaded (ZALREADYUPLOADED 1) or still to be
     * (0), with the POI ids under ZA_ZIDMTRIP, ZA_ZIDSHARE, ZA_ZIDLOCAL.
     */
    public static Cursor queryPictures(int uploaded, SqlDatabase db) {
        // The flag is bound as a string, so CAST makes '0' or '1' compare as a number. A null
        // ZALREADYUPLOADED counts as 0, not uploaded. The ORDER BY keeps each POI's pictures
        // together in position order.
        return db.rawQuery("SELECT ZPICTURE.ZIMAGEFILENAME AS ZPICTURE_ZIMAGEFILENAME, ZPICTURE.ZPOI AS ZA_ZIDMTRIP,"
                + " ZPICTURE.ZPOIIDSHARE AS ZA_ZIDSHARE, ZPICTURE.ZPOIIDLOCAL AS ZA_ZIDLOCAL,"
                + " ZPICTURE.ZIMAGEPATH AS ZPICTURE_ZIMAGEPATH, ZPICTURE.ZDATE AS ZPICTURE_ZDATE,"
                + " ZPICTURE.ZUSERID AS ZPICTURE_ZUSERID, ZPICTURE.ZPOSITION AS ZPICTURE_ZPOSITION,"
                + " ZPICTURE.ZLATITUDE AS ZPICTURE_ZLATITUDE, ZPICTURE.ZLONGITUDE AS ZPICTURE_ZLONGITUDE"
                + " FROM ZPICTURE WHERE ZPICTURE.ZUSERID > 0 AND ifnull(ZPICTURE.ZIMAGEFILENAME, '') != ''"
                + " AND ifnull(ZPICTURE.ZALREADYUPLOADED, 0) = CAST(? AS INTEGER)"
                + " ORDER BY ZPICTURE.ZPOI, ZPICTURE.ZPOIIDSHARE, ZPICTURE.ZPOIIDLOCAL, ZPICTURE.ZPOSITION",
                new String[]{String.valueOf(uploaded)});
    }

    /**
     * One row of {@link #queryPictures} in the sync format (the keys the picture import reads):
     * the POI by its first id that is set (poi_id, user_poi_id, else poi_local_id).
     */
    public static JSONObject readPicture(Cursor cursor) throws JSONException {
        JSONObject json = new JSONObject();
        int poiId = MapAppUtils.getIntColumn("ZA_ZIDMTRIP", cursor);
        int userPoiId = MapAppUtils.getIntColumn("ZA_ZIDSHARE", cursor);
        // Only one POI key is sent, with the guide id first: ZPOI 12 and ZPOIIDSHARE 40 send
        // poi_id 12 only, while ZPOI 0 and ZPOIIDSHARE 40 send user_poi_id 40.
        if (poiId > 0) {
            json.put("poi_id", poiId);
        } else if (userPoiId > 0) {
            json.put("user_poi_id", userPoiId);
        } else {
            json.put("poi_local_id", MapAppUtils.getStringColumn("ZA_ZIDLOCAL", cursor));
        }
        json.put("image_file_name", MapAppUtils.getStringColumn("ZPICTURE_ZIMAGEFILENAME", cursor));
        json.put("image_path", MapAppUtils.getStringColumn("ZPICTURE_ZIMAGEPATH", cursor));
        long seconds = cursor.getLong(cursor.getColumnIndexOrThrow("ZPICTURE_ZDATE"));
        // A zero date, which save stores for a picture without one, leaves date_picture out of the
        // JSON.
        if (seconds > 0) {
            json.put("date_picture", app.time.DateUtils.fromEpochSecond(seconds).toString());
        }
        json.put("user_id", MapAppUtils.getIntColumn("ZPICTURE_ZUSERID", cursor));
        json.put("position", MapAppUtils.getIntColumn("ZPICTURE_ZPOSITION", cursor));
        json.put("latitude", cursor.getDouble(cursor.getColumnIndexOrThrow("ZPICTURE_ZLATITUDE")));
        json.put("longitude", cursor.getDouble(cursor.getColumnIndexOrThrow("ZPICTURE_ZLONGITUDE")));
        return json;
    }

    /**
     * Writes the picture: the row of the same file under the same POI is updated (an id below 1
     * counts as none), else one is added. isNew marks a picture taken on this device, whose file is
     * still to be uploaded; a picture from the server is stored as already uploaded.
     */
    public static void save(PictureQueries picture, boolean isNew, SqlDatabase db) {
        ContentValues values = new ContentValues();
        values.put("ZPOI", picture.poiId);
        values.put("ZPOIIDSHARE", picture.userPoiId);
        // A missing local id is stored as an empty string, so save never writes null into this
        // column.
        values.put("ZPOIIDLOCAL", picture.poiLocalId == null ? "" : picture.poiLocalId);
        values.put("ZUSERID", picture.userId);
        values.put("ZPOSITION", picture.position);
        values.put("ZGUIDE", picture.guideId);
        values.put("ZDATE", picture.date == null ? 0L : picture.date.toEpochSecond());
        values.put("ZIMAGEPATH", picture.imagePath);
        values.put("ZIMAGEFILENAME", picture.imageFileName);
        values.put("ZLATITUDE", picture.latitude);
        values.put("ZLONGITUDE", picture.longitude);
        // Pictures from the server are marked 1 and so fall out of queryPictures(0, ...), which
        // lists what is still to be uploaded.
        values.put("ZALREADYUPLOADED", isNew ? 0 : 1);
        // max(..., 0) folds every id at or below 0 to 0, so -1 and 0 both mean no id. For example,
        // poiId -1 with userPoiId 42 updates the row of that file whose ZPOI is 0 or below and
        // whose ZPOIIDSHARE is 42. The local POI id takes no part in the match.
        int updated = db.update("ZPICTURE", "ZIMAGEFILENAME = ? AND max(ZPOI, 0) = max(CAST(? AS INTEGER), 0)"
                + " AND max(ZPOIIDSHARE, 0) = max(CAST(? AS INTEGER), 0)", values,
                new String[]{String.valueOf(picture.imageFileName), String.valueOf(picture.poiId),
                        String.valueOf(picture.userPoiId)});
        // No row of this file under these ids exists yet, so one is added.
        if (updated == 0) {
            db.insert("ZPICTURE", values);
        }
        if (isNew) {
            // Only a picture taken here schedules the worker, and only after its row has been
            // written.
            FavoriteSaveWorker.enqueue(db.context);
        }
    }


    /**
     * Deletes the pictures of the places of the guides in the quoted sku list ('a','b'); with
     * deleteFiles their image files too. Stops when the task stops.
     */
    public static void deletePictures(String quotedSkus, boolean deleteFiles, BackgroundTask task, SqlDatabase db) {
        List<String> skus = SkuList.parse(quotedSkus);
        // Nothing to delete; this also returns before an IN clause with no placeholders is built.
        if (skus.isEmpty()) {
            return;
        }
        String[] args = skus.toArray(new String[0]);
        // Skus are bound through one placeholder each, and the same where clause and args serve
        // both the file query and the delete.
        String where = " ZPICTURE.ZPOI in ( select zpoi.zidmtrip from zpoi left join zcity on zcity.zidmtrip=zpoi.zcity "
                + " left join zguide on zguide.zidmtrip=zcity.zguide where zguide.zsku in (" + SkuList.placeholders(args.length) + ") ) ";
        if (deleteFiles) {
            List<String> files = new ArrayList<>();
            // File names are collected and the cursor closed before any file is deleted; null or
            // empty names are skipped.
            try (Cursor cursor = db.rawQuery("select ZPICTURE.ZIMAGEFILENAME from ZPICTURE where " + where, args)) {
                while (cursor != null && cursor.moveToNext()) {
                    if (!cursor.isNull(0) && !cursor.getString(0).isEmpty()) {
                        files.add(cursor.getString(0));
                    }
                }
            }
            FileStorage storage = FileStorage.getInstance(db.context);
            for (String name : files) {
                // A stopped task returns before any row is deleted, so all rows stay and a later
                // run finds the remaining files again. A null task never stops the loop.
                if (task != null && !task.isRunning()) {
                    return;
                }
                new File(storage.getPath(name)).delete();
            }
        }
        // Rows are deleted only after every file, and also when deleteFiles is false.
        db.delete("ZPICTURE", where, args);
    }
}
