package dao;

import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.storage.FileStorage;
import app.util5.SqlDatabase;
import tasks.BackgroundTask;

/** Pictures of the places of guides. */
public final class PictureQueries {

    private PictureQueries() {
    }

    /**
     * Deletes the pictures of the places of the guides in the quoted sku list ('a','b'); with
     * deleteFiles their image files too. Stops when the task stops.
     */
    public static void deletePictures(String quotedSkus, boolean deleteFiles, BackgroundTask task, SqlDatabase db) {
        List<String> skus = SkuList.parse(quotedSkus);
        if (skus.isEmpty()) {
            return;
        }
        String[] args = skus.toArray(new String[0]);
        String where = " ZPICTURE.ZPOI in ( select zpoi.zidmtrip from zpoi left join zcity on zcity.zidmtrip=zpoi.zcity "
                + " left join zguide on zguide.zidmtrip=zcity.zguide where zguide.zsku in (" + SkuList.placeholders(args.length) + ") ) ";
        if (deleteFiles) {
            List<String> files = new ArrayList<>();
            try (Cursor cursor = db.rawQuery("select ZPICTURE.ZIMAGEFILENAME from ZPICTURE where " + where, args)) {
                while (cursor != null && cursor.moveToNext()) {
                    if (!cursor.isNull(0) && !cursor.getString(0).isEmpty()) {
                        files.add(cursor.getString(0));
                    }
                }
            }
            FileStorage storage = FileStorage.getInstance(db.context);
            for (String name : files) {
                if (task != null && !task.isRunning()) {
                    return;
                }
                new File(storage.getPath(name)).delete();
            }
        }
        db.delete("ZPICTURE", where, args);
    }
}
