/*
 * Walks the ZPICTURE rows not yet marked uploaded that have an image path, uploads each existing
 * file through S3ClientFactory.uploadFile with public-read access, and marks the row once the call
 * returns true. A failed upload sets a flag that makes the whole run end in a retry. Rows that
 * were not marked keep their unuploaded state and are picked up by the next run.
 */
package com.velbevik.workers.app;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.velbevik.workers.BaseWorker;

import android.database.Cursor;

import com.amazonaws.services.s3.model.CannedAccessControlList;

import java.io.File;

import app.common.AuthHelper;
import app.util5.SqlDatabase;
import common.S3ClientFactory;

/**
 * Uploads the signed-in user's journal pictures not uploaded yet (S3 key user_pictures/&lt;user&gt;/&lt;file&gt;) and marks each uploaded one (ZALREADYUPLOADED=1).
 */
public class SyncJournalPictureWorker extends BaseWorker {

    public static final int WORKER_ID = 20167;

    public SyncJournalPictureWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public int getWorkerId() {
        return WORKER_ID;
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        int userId = AuthHelper.getUserId(context);
        // With no user id above zero nothing is uploaded and the run still succeeds, so the rows
        // wait for a later run.
        if (userId <= 0) {
            return Result.success();
        }
        SqlDatabase db = SqlDatabase.getInstance(context);
        boolean failed = false;
        try (Cursor cursor = db.rawQuery("select Z_PK, ZIMAGEPATH, ZIMAGEFILENAME from ZPICTURE where ifnull(ZALREADYUPLOADED,0)=0 and ifnull(ZIMAGEPATH,'')!=''", null)) {
            while (cursor.moveToNext() && isRunning()) {
                File file = new File(cursor.getString(1));
                // ZIMAGEFILENAME names the upload, and the file's own name is used when it is
                // null; user 42 with file a.jpg gives the key user_pictures/42/a.jpg.
                String name = cursor.getString(2) != null ? cursor.getString(2) : file.getName();
                // A path whose file is gone is skipped without setting the failure flag, so it
                // does not force a retry.
                if (!file.isFile()) {
                    continue;
                }
                if (S3ClientFactory.uploadFile("user_pictures/" + userId + "/" + name, file, CannedAccessControlList.PublicRead, context)) {
                    db.execSql("update ZPICTURE set ZALREADYUPLOADED=1, ZISSYNC=1 where Z_PK=?", new Object[]{cursor.getLong(0)});
                } else {
                    failed = true;
                }
            }
        }
        return failed || !isRunning() ? Result.retry() : Result.success();
    }
}
