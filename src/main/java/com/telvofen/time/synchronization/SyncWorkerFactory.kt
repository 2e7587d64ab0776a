/*
 * Lets WorkManager build SyncWorker with the app's analytics instance, which may be null. The
 * worker is recognized by an exact match on its fully qualified class name. Returning null for any
 * other name hands that worker back to WorkManager's default construction.
 */
package com.telvofen.time.synchronization

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import com.telvofen.time.analytics.pendo.PendoAnalytics

/**
 * Creates SyncWorker with the app's analytics; other workers are left to WorkManager's default.
 */
class SyncWorkerFactory(private val pendoAnalytics: PendoAnalytics?) : WorkerFactory() {

    override fun createWorker(
        appContext: Context,
        workerClassName: String,
        workerParameters: WorkerParameters
    ): ListenableWorker? =
        if (workerClassName == SyncWorker::class.java.name) {
            // The analytics may be null, for example before any instance has been built, and
            // SyncWorker receives it as it is.
            SyncWorker(appContext, workerParameters, pendoAnalytics)
        } else {
            null
        }
}
