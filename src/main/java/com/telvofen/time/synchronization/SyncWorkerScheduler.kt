/*
 * Schedules SyncWorker runs through WorkManager and reports when they finish. schedule chooses
 * between a periodic request, when the last sync is recent, and an immediate one-time request
 * otherwise. The scheduleOneTimeSync overloads and reschedule all end in one of two enqueue
 * helpers. Every request carries the "Sync" tag, which observeSyncFinished watches, and a unique
 * name built from its flags. Nothing is enqueued unless the preferences report a logged-in user.
 */
package com.telvofen.time.synchronization

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.telvofen.time.core.settings.SettingsService
import com.telvofen.time.core.utils.TelvoFenLoggerFactory
import com.telvofen.time.core.utils.PreferencesManager
import org.apache.log4j.Logger
import org.joda.time.DateTime
import java.util.concurrent.TimeUnit

object SyncWorkerScheduler {

    private val LOG = Logger.getLogger(SyncWorkerScheduler::class.java.simpleName, TelvoFenLoggerFactory.getInstance())
    /**
     * Read once, when the object is first used, and converted from seconds to milliseconds: 60
     * poll seconds gives 60000. Later changes to the poll setting don't reach it.
     */
    private val FOREGROUND_SYNC_INTERVAL = SettingsService.getPollSeconds() * 1000L

    const val BACKGROUND_SYNC_INTERVAL = 1800L

    /**
     * Sent to SyncWorker as the "Flags" input and appended to the unique work name, so
     * DEFAULT_SYNC_FLAGS and SYNC_FLAGS requests never replace each other.
     */
    private const val DEFAULT_SYNC_FLAGS = 23

    private const val SYNC_FLAGS = 31

    /**
     * The observer lives as long as lifecycleOwner and checks only the last WorkInfo in the tagged
     * list, so doOnFinish can run more than once. FAILED or an empty list triggers it only when
     * doIfFailedOrThereIsNoWork is true.
     */
    fun observeSyncFinished(
        context: Context,
        lifecycleOwner: LifecycleOwner,
        doIfFailedOrThereIsNoWork: Boolean = false,
        doOnFinish: () -> Unit
    ) {
        WorkManager.getInstance(context).getWorkInfosByTagLiveData("Sync")
            .observe(lifecycleOwner, object : Observer<List<WorkInfo>> {
                override fun onChanged(workInfos: List<WorkInfo>) {
                    // A missing work info counts as "no work"
                    val workInfoState = workInfos.lastOrNull()?.state
                    if (workInfoState == WorkInfo.State.SUCCEEDED ||
                        ((workInfoState == WorkInfo.State.FAILED || workInfoState == null) && doIfFailedOrThereIsNoWork)
                    ) {
                        doOnFinish()
                    }
                }
            })
    }

    fun schedule(context: Context, preferencesManager: PreferencesManager) {
        if (preferencesManager.isLoggedIn()) {
            val now = DateTime.now()
            val millis = now.millis

            val diff = millis - preferencesManager.getLastSyncDate()
            // With a 60000 ms interval, a sync 20000 ms ago keeps the periodic schedule. A sync
            // 90000 ms ago, or a stored date in the future that makes diff negative, starts an
            // immediate one-time sync instead.
            if (diff < FOREGROUND_SYNC_INTERVAL && diff >= 0) {
                reschedule(context, preferencesManager)
            } else {
                scheduleOneTimeSync(context, preferencesManager)
            }
        } else {
            LOG.warn("Can't schedule SyncWorker. User is not logged in")
        }
    }

    fun scheduleOneTimeSync(context: Context, preferencesManager: PreferencesManager) {
        reschedule(context, preferencesManager, SYNC_FLAGS, true, false)
    }
    fun scheduleOneTimeSync(context: Context, preferencesManager: PreferencesManager, flags: Int) {
        reschedule(context, preferencesManager, flags, true, false)
    }

    /**
     * INTERRUPT fills the showProgress slot, so it only sets the "show_progress" input.
     */
    fun scheduleOneTimeSync(context: Context, preferencesManager: PreferencesManager, @Suppress("LocalVariableName") INTERRUPT: Boolean) {
        reschedule(context, preferencesManager, SYNC_FLAGS, INTERRUPT, false)
    }

    /**
     * Defaults describe a periodic sync with DEFAULT_SYNC_FLAGS. timerInterval is in milliseconds
     * and has no effect on one-time requests.
     */
    @JvmOverloads
    fun reschedule(
        context: Context,
        preferencesManager: PreferencesManager?,
        flags: Int = DEFAULT_SYNC_FLAGS,
        showProgress: Boolean = false,
        periodical: Boolean = true,
        timerInterval: Long = FOREGROUND_SYNC_INTERVAL
    ) {
        if (preferencesManager != null && preferencesManager.isLoggedIn()) {
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val workData = workDataOf(
                "Flags" to flags,
                "show_progress" to showProgress,
                "Periodical" to periodical
            )
            // For example, flags 23 gives "Sync23". This name, not the tag, decides whether a
            // request is kept or dropped.
            val syncRequestId = "Sync" + flags

            when(periodical) {
                true -> {
                    enqueuePeriodicWorkRequest(context, syncRequestId, constraints, workData, timerInterval)
                }
                else -> {
                    enqueueOneTimeWorkRequest(context, syncRequestId, constraints, workData)
                }
            }
        } else {
            LOG.warn("Can't reschedule SyncWorker. Preferences is null or user is not logged in")
        }
    }

    private fun enqueuePeriodicWorkRequest(
        context: Context,
        syncRequestId: String,
        constraints: Constraints,
        workData: Data,
        timerInterval: Long
    ) {
        val syncWorkRequest =
            PeriodicWorkRequest.Builder(SyncWorker::class.java, timerInterval, TimeUnit.MILLISECONDS)
                .addTag("Sync")
                .setConstraints(constraints)
                .setInputData(workData)
                .build()
        // KEEP leaves an existing periodic request with this name untouched, so a changed interval
        // is not applied while that work exists. WorkManager also raises intervals below its
        // 15-minute minimum.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(syncRequestId, ExistingPeriodicWorkPolicy.KEEP, syncWorkRequest)
    }

    private fun enqueueOneTimeWorkRequest(
        context: Context,
        syncRequestId: String,
        constraints: Constraints,
        workData: Data
    ) {
        val syncWorkRequest = OneTimeWorkRequest.Builder(SyncWorker::class.java)
            .addTag("Sync")
            .setConstraints(constraints)
            .setInputData(workData)
            .build()
        // KEEP drops this request while unfinished work with the same name exists. After that work
        // finishes, the request is enqueued.
        WorkManager.getInstance(context).enqueueUniqueWork(syncRequestId, ExistingWorkPolicy.KEEP, syncWorkRequest)
    }
}
