/*
 * Shared base and helpers for the app's WorkManager workers. Each subclass supplies a workerId and
 * doWork, and through RunState it reports isRunning as the inverse of WorkManager's stop flag.
 * Every request built by the static helpers carries the tag tagFor(class, id), so cancel drops all
 * work of one class and id at once. enqueueUnique also names the work with getUniqueName, so a
 * second enqueue for the same class and key is settled by the given ExistingWorkPolicy.
 */
package com.velbevik.workers

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OutOfQuotaPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import workstate.RunState

/**
 * Base of the app's background workers. Each worker kind has an id; requests are tagged with the
 * worker class and that id, so a kind of work can be cancelled as a whole.
 */
abstract class BaseWorker(context: Context, parameters: WorkerParameters) :
    Worker(context, parameters), RunState {

    /** Id of this kind of work. */
    abstract val workerId: Int

    /** True until WorkManager asks the worker to stop. */
    override val isRunning: Boolean
        get() = !isStopped

    /**
     * The shown subclasses check isRunning between steps and answer a stop with retry or an early
     * end.
     */
    abstract override fun doWork(): ListenableWorker.Result

    companion object {

        /** Tag shared by every request of one worker class and id. */
        @JvmStatic
        fun tagFor(workerClass: Class<*>, id: Int): String = workerClass.name + "::" + id

        /** Cancels all queued and running work of the worker class under the id. */
        @JvmStatic
        fun cancel(id: Int, context: Context, workerClass: Class<*>) {
            // Matches by tag only: com.velbevik.workers.app.DownloadWorker::2020 catches every
            // request that createRequest or enqueueUnique made for that class and id, whether
            // unique or not.
            WorkManager.getInstance(context.applicationContext).cancelAllWorkByTag(tagFor(workerClass, id))
        }

        /**
         * A one-time request for the worker class, tagged with its class and id; needsNetwork
         * makes it wait for a connected network.
         */
        @JvmStatic
        fun createRequest(
            id: Int,
            needsNetwork: Boolean,
            workerClass: Class<out ListenableWorker>,
            inputData: Data?
        ): OneTimeWorkRequest {
            val builder = OneTimeWorkRequest.Builder(workerClass)
                .addTag(tagFor(workerClass, id))
            if (needsNetwork) {
                builder.setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
            }
            // Without inputData, the request keeps WorkManager's empty input.
            if (inputData != null) builder.setInputData(inputData)
            return builder.build()
        }

        /**
         * Enqueues a request for the worker class (see [createRequest]) as unique work named with
         * [getUniqueName] for the key, under the policy; expedited asks WorkManager to run it as
         * soon as possible (as ordinary work when out of quota). Returns the request, whose id
         * follows the work.
         */
        @JvmStatic
        fun enqueueUnique(
            id: Int,
            needsNetwork: Boolean,
            key: String?,
            workerClass: Class<out ListenableWorker>,
            inputData: Data?,
            expedited: Boolean,
            policy: ExistingWorkPolicy,
            context: Context
        ): OneTimeWorkRequest {
            var request = createRequest(id, needsNetwork, workerClass, inputData)
            if (expedited) {
                // The expedited request is rebuilt rather than derived. It copies the tag, the
                // constraints (none, or a connected network) and the input, with null input
                // becoming Data.EMPTY.
                request = OneTimeWorkRequest.Builder(workerClass)
                    .addTag(tagFor(workerClass, id))
                    .setConstraints(request.workSpec.constraints)
                    .setInputData(inputData ?: Data.EMPTY)
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .build()
            }
            // The unique name carries no worker id. A null key and an empty key name the same
            // work, for example the package name, "::", com.velbevik.workers.app.DownloadWorker
            // and a final "::".
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniqueWork(getUniqueName(context, workerClass, key), policy, request)
            // With ExistingWorkPolicy.KEEP and matching work already pending, WorkManager drops
            // this request, and its id then names no work.
            return request
        }

        /** Unique work name for the worker class and a key, within this app's package. */
        @JvmStatic
        fun getUniqueName(context: Context, workerClass: Class<*>, key: String?): String =
            context.packageName + "::" + workerClass.name + "::" + (key ?: "")
    }
}
