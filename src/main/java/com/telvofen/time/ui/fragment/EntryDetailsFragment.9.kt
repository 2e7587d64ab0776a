package com.telvofen.time.ui.fragment

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.view.MenuItem
import androidx.loader.app.LoaderManager
import com.telvofen.time.core.exception.DayMaxReachedException
import com.telvofen.time.core.model.entity.Billable
import com.telvofen.time.core.model.entity.Entry
import com.telvofen.time.core.settings.EntryFutureLimitProvider
import com.telvofen.time.core.settings.SettingsService
import com.telvofen.time.core.settings.SettingsServiceWrapper
import com.telvofen.time.core.translations.TranslationService
import com.telvofen.time.core.translations.Translations
import com.telvofen.time.core.utils.DateUtils
import com.telvofen.time.core.utils.IntervalsUtils
import com.telvofen.time.core.utils.RoundingUtils
import com.telvofen.time.loader.CapturedTimeTreeLoader
import com.telvofen.time.loader.LoaderIDs
import com.telvofen.time.mvp.contract.EntryDetailsContract
import com.telvofen.time.service.ServiceManager
import com.telvofen.time.service.impl.TimerService
import com.telvofen.time.synchronization.SyncWorkerScheduler
import com.telvofen.time.ui.dialog.lsupport.LDialogFragment
import com.telvofen.time.ui.dialog.lsupport.WarningDialog
import com.telvofen.time.ui.dialog.lsupport.YesNoDialog
import com.telvofen.time.ui.event.AddProposedEntriesEvent
import com.telvofen.time.ui.event.NotificationsEvent
import com.telvofen.time.ui.event.SaveEntryDataEvent
import com.telvofen.time.utils.EntryUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.joda.time.DateTime
import org.joda.time.LocalDate

// Entry details form: handles the entry timer, the merge and save flow,
// and the proposed entry hand-off.
@SuppressLint("ResourceAsColor")
class EntryDetailsFragment : EntryFormFragment(),
        TitledFragment,
        LoaderManager.LoaderCallbacks<CapturedTimeTreeLoader.CapturedTimeData>,
        EntryDetailsContract.View {

    internal lateinit var entry: Entry
    private val onDayMaxDialogPositiveClickListener = DialogInterface.OnClickListener { _, _ ->
        saveEntryAfterDayMaxValidation()
    }
    private var releaseMenuItem: MenuItem? = null
    private var mTimerClickedStartStamp: DateTime? = null
    private var midnightPassed = false
    private var entryEditingWasCancelled = true
    /**
     * A set, so a proposed entry added twice is linked only once.
     */
    private val proposedEntryIds = HashSet<String>()

    override fun updateAdditionalEntryData() {
        val billableTypeForEntry: Billable.BillableType? = ServiceManager.getEntryService().getBillableTypeForEntry(
                entry, SettingsService.isAllowUnrestrictedBillableOverrides())
        val provider = EntryFutureLimitProvider(SettingsServiceWrapper(), billableTypeForEntry)
        // The latest allowed work date is today plus the limit for the entry's billable type. With
        // a limit of 7 on the 10th, any date after the 17th posts event code 4 with that date.
        val maxAllowedDate: LocalDate = LocalDate.now().plusDays(provider.limit)

        if (entry.workDate.isAfter(maxAllowedDate))
            EventBus.getDefault().post(SaveEntryDataEvent(4, maxAllowedDate))
    }

    internal fun restartLoader() {
        // Captured time loads only when the setting allows it and the entry is not a correction.
        if (SettingsService.enableTimeCaptureOnEntryForm(preferencesManager.showCapturedTime()) && !entry.isCorrection) {
            loaderManager.restartLoader(LoaderIDs.CAPTURE_TREE_LOADER.ordinal, null, this)
        }
    }

    private fun stopTimer() {
        // The hours and date fields become editable again once the timer is stopped.
        entryForm.hoursLayout.setOnClickListener(this)
        entryForm.workDateLayout.isClickable = true
        entryForm.hoursLayout.showOrHideTimer(LocalDate.now() == entry.workDate)
        // Seconds are kept and milliseconds dropped, so stored stop times have whole-second
        // precision.
        entry.stopTimer(DateTime.now().withMillisOfSecond(0))
        val singleInterval = serverCapabilitiesProvider.serverCapabilitiesData.isSingleInterval
        val entryValidations = ServiceManager.getUserFieldsService().getEntryValidations(entry, ufHolder)
        val roundingParams = RoundingUtils.getRoundingParams(entryValidations)
        // The amount is manual adjustment plus interval time, then rounded.
        entry.amount = RoundingUtils.roundTime(roundingParams,
                (entry.manualAdjustment + IntervalsUtils.getTotalTimeForEntryIntervals(entry.intervals, singleInterval)))
        val initialAdjustmentValue: Long? = EntryUtils.validateEntryAmountAndGetManualAdjustment(activity, entry, roundingParams,
                serverCapabilitiesProvider.serverCapabilitiesData.isSingleInterval)
        // When validation returns a corrected adjustment, the amount is rounded again with
        // validations rebuilt for the corrected entry.
        if (initialAdjustmentValue != null) {
            entry.manualAdjustment = initialAdjustmentValue
            val entryValidationsAfterCorrection = ServiceManager.getUserFieldsService().getEntryValidations(entry, ufHolder)
            entry.amount = RoundingUtils.roundTime(entryValidationsAfterCorrection,
                    entry.manualAdjustment + IntervalsUtils.getTotalTimeForEntryIntervals(entry.intervals, singleInterval))
        }
        entryForm.hoursLayout.setRunning(false)
        entryForm.hoursLayout.setHours(entry.amount, entry.isCorrection)
        // The release action is shown only while no interval is open.
        releaseMenuItem?.isVisible = entry.openedInterval == null
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun on(event: NotificationsEvent) {
        if (event.code == 0) {
            if (entry.openedInterval != null && !SettingsService.workOvernightAllowed()) {
                // Without overnight work, the running interval is closed at 23:59:59 on its start
                // day and a new one opens at today's midnight. If that restart leaves no open
                // interval, the timer control is hidden.
                val dateTime = entry.openedInterval.startTime.withTime(23, 59, 59, 0)
                entry.stopTimer(dateTime)
                startTimer(LocalDate.now().toDateTimeAtStartOfDay())
                if (entry.openedInterval == null) {
                    entryForm.hoursLayout.showOrHideTimer(false)
                }
            } else {
                entryForm.hoursLayout.showOrHideTimer(LocalDate.now() == entry.workDate)
            }
            entryForm.workDateLayout.value = entry.workDate
            // Makes the next save split the entry by day instead of saving one entry that spans
            // midnight.
            midnightPassed = true
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun on(event: AddProposedEntriesEvent) {
        addProposedEntriesToEntry(event.proposedEntries)
    }

    private fun saveEntry() {
        entry.timezone = DateUtils.getCurrentTimezoneOffset()
        entryForm.fillUserFields(entry, originalUserFieldsHolder, originalUserFields)
        val mergableEntries = ServiceManager.getEntryService().getMergeableEntries(entry)
        // Merging is offered only when no interval is open, so a running timer is never merged
        // away. One match and several matches get different messages.
        if (entry.openedInterval == null && !mergableEntries.isEmpty()) {
            val yesNoDialog = YesNoDialog()
            val dialogPositiveClickListener = getMergeDialogPositiveClickListener(mergableEntries)
            val message: String
            if (mergableEntries.size == 1) {
                message = TranslationService.getTranslation(Translations.ENTRY_MERGE_ONE)
            } else {
                message = TranslationService.getTranslation(Translations.ENTRY_MERGE_MANY, mergableEntries.size)
            }
            yesNoDialog.setMessage(message)
            yesNoDialog.setPositiveCaption(TranslationService.getTranslation(Translations.BTN_CAPTION_MERGE))
            yesNoDialog.setNegativeCaption(TranslationService.getTranslation(Translations.BTN_CANCEL_CAPTION))
            yesNoDialog.setPositiveListener(dialogPositiveClickListener)
            yesNoDialog.setNegativeListener(getMergeDialogNegativeClickListener())
            yesNoDialog.showAllowingStateLoss(activity!!.supportFragmentManager, LDialogFragment.TAG.MERGE_ENTRIES_DIALOG.name)
        } else {
            saveEntryAfterMerge()
        }
    }

    private fun saveEntryAfterMerge() {
        // A recorded timer click means the timer must be stopped through the timer service before
        // saving. A day-max failure shows a warning whose positive button continues the save
        // anyway.
        val startStamp = mTimerClickedStartStamp
        startStamp?.apply {
            try {
                val singleInterval = serverCapabilitiesProvider.serverCapabilitiesData.isSingleInterval
                TimerService.getTimerService().stopTimer(activity, entry, startStamp, singleInterval)
                saveEntryAfterDayMaxValidation()
            } catch (e: DayMaxReachedException) {
                val dialog = WarningDialog()
                dialog.setMessage(e.message)
                dialog.setOnPositiveClickListener(onDayMaxDialogPositiveClickListener)
                dialog.showAllowingStateLoss(activity!!.supportFragmentManager, LDialogFragment.TAG.ENTRY_AMOUNT_CORRECTED_DIALOG.name)
            }
        } ?: saveEntryAfterDayMaxValidation()
    }

    private fun saveEntryAfterDayMaxValidation() {
        val singleInterval = serverCapabilitiesProvider.serverCapabilitiesData.isSingleInterval
        if (entry.intervals != null) {
            // After midnight the entry is split and only today's part may restart the timer. The
            // timer restarts only when that part still has an open interval and its work date is
            // today.
            val todayEntry = if (midnightPassed) splitEntryAndGetTodayEntry() else entry
            if (todayEntry?.openedInterval != null && todayEntry.workDate.isEqual(LocalDate.now())) {
                try {
                    TimerService.getTimerService().startTimer(activity, todayEntry, singleInterval)
                } catch (e: DayMaxReachedException) {
                    LOG.warn("Day max reached on entry form")
                }
            }
        }
        // Read the stored copy before saving so the released flag can be compared with the state
        // after the save. A missing stored entry counts as not released.
        val wasReleased = ServiceManager.getEntryService().getEntryById(entry.id)?.isReleased ?: false
        // Set before the save call, so even a failed save counts as not cancelled.
        entryEditingWasCancelled = false
        if (ServiceManager.getEntryService().saveEntry(entry,
                        ServiceManager.getUserFieldsService().getEntryValidations(entry, ufHolder), false, singleInterval)) {
            // Proposed entries are linked only after a successful save, because the link needs the
            // saved entry id.
            if (proposedEntryIds.size > 0) {
                ServiceManager.getProposedEntryService().assignProposedEntriesToActualEntry(entry.id, proposedEntryIds)
            }
            activity?.finish()
        }

        // A longer sync delay when the entry has just become released
        val delay = if (!wasReleased && entry.isReleased) {
            // Used when the entry was not released before this save and is released now. Both
            // delays are passed to the scheduler without a unit shown here.
            35
        } else {
            3
        }
        SyncWorkerScheduler.scheduleOneTimeSync(activity!!, preferencesManager, delay)
    }

}
