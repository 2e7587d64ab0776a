/*
 * A WorkManager worker that syncs local data with the server only while the user is logged in,
 * then reports the outcome to the UI as a SynchronizationCompleteEvent on EventBus. Flags in its
 * input data choose what the sync handler does. The stored server capability data is passed to the
 * sync and saved back afterwards. An expired token starts a token refresh, and invalid validations
 * start a validations reload. The finally block clears old data, posts the events and records
 * analytics for every outcome of the sync.
 */
package com.telvofen.time.synchronization

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.telvofen.time.analytics.pendo.PendoAnalytics
import com.telvofen.time.analytics.pendo.PendoSyncEvent
import com.telvofen.time.core.events.UnableSyncContactsEvent
import com.telvofen.time.core.events.UnableSyncExclusionsEvent
import com.telvofen.time.core.exception.ConnectionException
import com.telvofen.time.core.exception.ExpiredAuthenticationTokenException
import com.telvofen.time.core.exception.InvalidValidationsException
import com.telvofen.time.core.exception.NoConnectionException
import com.telvofen.time.core.exception.UnauthorizedAccessException
import com.telvofen.time.core.provider.ServerCapabilitiesDataProvider
import com.telvofen.time.core.provider.ServerCapabilitiesProvider
import com.telvofen.time.core.settings.SettingsService
import com.telvofen.time.core.utils.BitwiseUtils
import com.telvofen.time.core.utils.DeviceUtils
import com.telvofen.time.core.utils.TelvoFenLoggerFactory
import com.telvofen.time.core.utils.PreferencesManager
import com.telvofen.time.service.ServiceManager
import com.telvofen.time.ui.event.BooleanEvent
import com.telvofen.time.ui.event.NotificationsEvent
import com.telvofen.time.ui.event.ReloadValidationsDialogEvent
import com.telvofen.time.ui.event.synchronization.SynchronizationCompleteEvent
import com.telvofen.time.web.HttpTransport
import com.telvofen.time.web.ITokenRefresher
import com.telvofen.time.web.TokenRefresher

import org.apache.log4j.Logger
import org.greenrobot.eventbus.EventBus
import org.joda.time.DateTime

/**
 * pendoAnalytics may be null, and each tracking call is then skipped through the safe call.
 */
class SyncWorker(
  appContext: Context,
  workerParams: WorkerParameters,
  private val pendoAnalytics: PendoAnalytics?,
) : Worker(appContext, workerParams) {
  private val refresher: ITokenRefresher
  private val serverCapabilitiesProvider: ServerCapabilitiesProvider
  private val preferencesManager: PreferencesManager

  /**
   * All three collaborators share one PreferencesManager, so capability data and token refresh
   * read the same stored preferences.
   */
  init {
    this.preferencesManager = PreferencesManager(appContext)
    this.serverCapabilitiesProvider = ServerCapabilitiesDataProvider(this.preferencesManager)
    this.refresher =
      TokenRefresher(HttpTransport.getInterface(), this.preferencesManager, this.serverCapabilitiesProvider)
  }

  /**
   * Returns failure only when nobody is logged in. Every other path returns success, including
   * caught exceptions, so WorkManager does not retry a failed sync. Errors reach listeners only
   * through the exception set on the posted event.
   */
  override fun doWork(): Result {
    if (this.preferencesManager.isLoggedIn()) {
      LOG.info("Starting synchronization process...")
      val details = this.serverCapabilitiesProvider.getServerCapabilitiesData()!!

      // A missing flags entry gives 0, which has no FLAG bits set. Missing SHOW_PROGRESS and
      // PERIODICAL_SYNC entries both default to true.
      val flags = this.inputData.getInt(FLAGS, 0)
      val showProgress = this.inputData.getBoolean(SHOW_PROGRESS, true)
      val isPeriodicalSync = this.inputData.getBoolean(PERIODICAL_SYNC, true)

      if (isPeriodicalSync) {
        SyncRefStruct.init()
      }

      val event = SynchronizationCompleteEvent()

      try {
        if (showProgress) {
          EventBus.getDefault().post(BooleanEvent.ProgressBarHomeEvent(true))
        }

        if (DeviceUtils.getInstance().isNetworkAvailable(this.getApplicationContext())) {
          val result = ServiceManager.getSyncHandler().synchronize(
            this.applicationContext,
            this.preferencesManager,
            details,
            flags,
          )
          event.setResult(result)
          // The result dialog flag comes from bit FLAG_SYNC_RESULT. For example, flags 0b100001
          // sets it, and flags 0b000001 does not.
          event.setShowSyncResult(BitwiseUtils.hasFlag(FLAG_SYNC_RESULT, flags))
          if (!result.isSyncExclusionSuccessful) {
            EventBus.getDefault().post(UnableSyncExclusionsEvent())
          }
          if (!result.isSyncContactsSuccessful) {
            EventBus.getDefault().post(UnableSyncContactsEvent())
          }
          // A not-found result switches the matching capture capability off in details, which is
          // persisted a few lines below.
          if (result.isSyncContactsNotFound) {
            details.isCaptureContactExclusion = false
          }
          if (result.isSyncExclusionNotFound) {
            details.isCaptureExclusion = false
          }
          this.serverCapabilitiesProvider.updateServerCapabilitiesData(details)
          // The last sync date is stored only after a sync that ran with the network available and
          // threw nothing.
          this.preferencesManager.putLastSyncDate(DateTime.now().millis)
          LOG.info("Synchronization process finished")
        } else {
          // No network is not thrown as an exception. The event simply carries a
          // NoConnectionException.
          event.setException(NoConnectionException())
          LOG.warn("No internet connection available")
        }
      } catch (e: ExpiredAuthenticationTokenException) {
        LOG.debug("Expired token status received")
        // The event is posted without an exception here. The refresher is given a callback that
        // schedules a one-time sync.
        handleExpiredAuthenticationTokenException()
      } catch (e: UnauthorizedAccessException) {
        // An unauthorized status is only logged, and the completion event goes out without an
        // exception.
        LOG.warn("Unauthorized status received")
      } catch (e: InvalidValidationsException) {
        LOG.debug("Invalid validations status received")
        // The same event is passed along, so a failure during the reload is recorded on it before
        // it is posted.
        reloadValidations(event, details.isSingleInterval)
      } catch (e: ConnectionException) {
        LOG.warn(e.message)
        event.setException(e)
      } catch (e: Exception) {
        event.setException(e)
        LOG.error(e.message, e)
      } finally {
        clearOldData()
        EventBus.getDefault().post(NotificationsEvent(1))
        EventBus.getDefault().post(event)
        // Analytics are turned off once the settings say usage must not be collected.
        if (this.preferencesManager.isAnalyticsEnabled() && SettingsService.isNoUsageCollection()) {
          this.preferencesManager.disableAnalytics()
        }
        if (showProgress) {
          EventBus.getDefault().post(BooleanEvent.ProgressBarHomeEvent(false))
        }
        if (isPeriodicalSync) {
          this.pendoAnalytics?.trackSync(PendoSyncEvent.BACKGROUND)
        }
        // The TIME event uses a mask of the four time-entry flags, 0b1111.
        if (BitwiseUtils.hasFlag(
            FLAG_SYNC_ENTRIES or FLAG_NEW_VALIDATIONS or FLAG_VALIDATIONS_FOR_ENTRY or FLAG_GET_ENTRIES,
            flags,
          )
        ) {
          this.pendoAnalytics?.trackSync(PendoSyncEvent.TIME)
        }
        if (BitwiseUtils.hasFlag(FLAG_SYNC_CAPTURE, flags)) {
          this.pendoAnalytics?.trackSync(PendoSyncEvent.CAPTURE)
        }
      }
    } else {
      LOG.warn("Skipped synchronization attempt. Preferences is null or user is not logged in")
      return Result.failure()
    }
    return Result.success()
  }

  private fun handleExpiredAuthenticationTokenException() =
    this.refresher.refresh(this.getApplicationContext(), { SyncWorkerScheduler.scheduleOneTimeSync(this.applicationContext, this.preferencesManager) })

  /**
   * The reload dialog is shown before the reload and hidden in the finally block, so it is
   * dismissed whatever happens. Each caught failure is stored on the event for the UI.
   */
  private fun reloadValidations(event: SynchronizationCompleteEvent, isSingleInterval: Boolean) {
    try {
      EventBus.getDefault().post(ReloadValidationsDialogEvent(true))
      ServiceManager.getSyncHandler().reloadValidations(isSingleInterval)
    } catch (e: UnauthorizedAccessException) {
      LOG.warn(e.message)
      event.setException(e)
    } catch (e: ConnectionException) {
      LOG.warn(e.message)
      event.setException(e)
    } catch (e: InvalidValidationsException) {
      LOG.error(e.message)
      event.setException(e)
    } catch (e: Exception) {
      event.setException(e)
      LOG.error(e.message, e)
    } finally {
      EventBus.getDefault().post(ReloadValidationsDialogEvent(false))
    }
  }

  companion object {
    private val LOG = Logger.getLogger(SyncWorker::class.java.simpleName, TelvoFenLoggerFactory.getInstance())

    /**
     * These are keys into the worker's input data.
     */
    const val SHOW_PROGRESS = "show_progress"
    const val PERIODICAL_SYNC = "Periodical"

    const val SYNC_WORK_NAME = "Sync"

    // SyncManager Flags
    const val FLAG_SYNC_ENTRIES = 0b1 // SyncTimeEntries
    /**
     * Each flag is a separate bit, so flags combine with or. For example, FLAG_SYNC_ENTRIES or
     * FLAG_SYNC_CAPTURE is 0b10001, which is 17.
     */
    const val FLAG_NEW_VALIDATIONS = 0b10 // SyncNewValidations
    const val FLAG_VALIDATIONS_FOR_ENTRY = 0b100 // SyncValidationsForEntries
    const val FLAG_GET_ENTRIES = 0b1000 // GetTimeEntries
    const val FLAG_SYNC_CAPTURE = 0b10000 // SyncCapturedEntries & SyncCapturedExclusions
    const val FLAG_SYNC_RESULT = 0b100000
    const val FLAGS = "Flags"

    /**
     * -1 means no cleanup has run in this process yet. The value lives in the companion, so every
     * worker instance in the process shares it.
     */
    private var lastCaptureDataDeletionTime = -1L

    /**
     * Resets the last capture data deletion timer. Next synchronization will do the cleanup of old
     * data.
     */
    fun resetFlags() {
      lastCaptureDataDeletionTime = -1L
    }

    /**
     * Deletes old entries, validations, proposed entries and user fields if more than one day passed
     * since the last cleanup. Connection to the server is not required.
     */
    fun clearOldData() {
      try {
        val currentTime = DateTime.now().millis
        // deletes old data if it has been more than 24H
        if (lastCaptureDataDeletionTime == -1L || currentTime - lastCaptureDataDeletionTime >= (3600 * 24 * 1000)) {
          // 3600 * 24 * 1000 is 86,400,000 ms. A cleanup at time 1,000 allows the next one at
          // 86,401,000 or later, because the check is >=.
          ServiceManager.getEntryService().deleteOldEntriesAndValidations()
          ServiceManager.getProposedEntryService().deleteOldProposedEntries()
          ServiceManager.getEntryService().deleteOldUserFields()
          // The timestamp moves forward only after all three deletions succeed. If one throws, the
          // next call tries the whole cleanup again.
          lastCaptureDataDeletionTime = currentTime
        }
      } catch (e: Exception) {
        // Errors are logged and swallowed, so a cleanup failure cannot break the rest of doWork's
        // finally block.
        LOG.error(e.message, e)
      }
    }
  }
}
