/*
 * Loads the stored user profile and, when its id is above zero, runs a UserSessionTask for it on
 * the worker's own thread before finishing. The worker reports success in every case, so this work
 * is never retried.
 */
package com.velbevik.workers.app;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.velbevik.workers.BaseWorker;

import app.common.AuthHelper;
import app.common.UserProfile;
import tasks.UserSessionTask;

/**
 * Binds the device's push registration to the signed-in user (when the last login sent it).
 */
public class NotificationBindingWorker extends BaseWorker {

    public static final int WORKER_ID = 2013;

    public NotificationBindingWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public int getWorkerId() {
        return WORKER_ID;
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        UserProfile profile = AuthHelper.getInstance(context).loadProfile(context);
        // An id of zero or below means there is no usable profile, so the session task is not run
        // at all.
        if (profile.id <= 0) {
            return Result.success();
        }
        new UserSessionTask(profile, 3).run(context);
        return Result.success();
    }
}
