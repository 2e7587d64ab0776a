package com.telvofen.time.ui.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Selection
import android.view.MenuItem
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment
import androidx.loader.app.LoaderManager
import com.telvofen.time.core.exception.DayMaxReachedException
import com.telvofen.time.core.model.entity.Entry
import com.telvofen.time.core.model.entity.GenericEntry
import com.telvofen.time.core.model.entity.Interval
import com.telvofen.time.core.settings.SettingsService
import com.telvofen.time.core.translations.TranslationService
import com.telvofen.time.core.translations.Translations
import com.telvofen.time.core.utils.DateUtils
import com.telvofen.time.core.utils.DeviceUtils
import com.telvofen.time.core.utils.IntervalsUtils
import com.telvofen.time.core.utils.RoundingUtils
import com.telvofen.time.loader.CapturedTimeTreeLoader
import com.telvofen.time.mvp.contract.EntryDetailsContract
import com.telvofen.time.service.ServiceManager
import com.telvofen.time.synchronization.SyncWorkerScheduler
import com.telvofen.time.ui.R
import com.telvofen.time.ui.dialog.DeleteEntriesDialogListener
import com.telvofen.time.ui.dialog.lsupport.LDialogFragment
import com.telvofen.time.ui.dialog.lsupport.YesNoDialog
import com.telvofen.time.ui.event.SaveEntryDataEvent
import com.telvofen.time.utils.EntryUtils
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.joda.time.DateTime
import org.joda.time.LocalDate

@SuppressLint("ResourceAsColor")
class EntryDetailsFragment : EntryFormFragment(), TitledFragment,
        LoaderManager.LoaderCallbacks<CapturedTimeTreeLoader.CapturedTimeData>, EntryDetailsContract.View {
    companion object {
        val TAG: String = EntryDetailsFragment::class.java.simpleName
    }

    private val deviceInfo: DeviceUtils = DeviceUtils.getInstance()

    private var mTimerClickedStartStamp: DateTime? = null
    private var midnightPassed = false
    private var entryEditingWasCancelled = true
    lateinit var entry: Entry

    private var releaseMenuItem: MenuItem? = null
    var captureActionMode: ActionMode? = null

    private var treeEditMode = false
    private var memoModeActive = false

    private lateinit var memoDate: TextView
    private lateinit var memoText: EditText

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        DeviceUtils.getInstance().hideKeyboard(activity, entryForm.narrativeEditText.windowToken)
        activity!!.closeOptionsMenu()
        when (item.itemId) {
            // cancel entry editing
            3 -> {
                // Any explicit menu action clears the cancelled flag, so only leaving without
                // choosing one counts as cancelling the edit.
                entryEditingWasCancelled = false
                return super.onOptionsItemSelected(item)
            }
            // edit templates
            4 -> {
                entryEditingWasCancelled = false
                val fragment = TemplatesListFragment()
                val fragmentManager = activity!!.supportFragmentManager
                val transaction = fragmentManager.beginTransaction()
                transaction.setCustomAnimations(R.anim.slide_in_in, R.anim.slide_in_out, R.anim.slide_out_in, R.anim.slide_out_out)
                transaction.replace(R.id.fragment, fragment, TemplatesListFragment.TAG)
                transaction.addToBackStack(TemplatesListFragment.TAG)
                transaction.commit()
            }
            // save entry
            0 -> {
                try {
                    val isSingleInterval = serverCapabilitiesProvider.serverCapabilitiesData.isSingleInterval
                    // Validation runs before saving; when it throws DayMaxReachedException the
                    // entry is not saved and the day-max message is shown with the configured
                    // hours and the work date.
                    EntryUtils.validateEntryAmount(entry, isSingleInterval)
                    saveEntry()
                } catch (e: DayMaxReachedException) {
                    EntryUtils.showDayMaxMessage(activity,
                            TranslationService.getTranslation(
                                    Translations.OVER_LIMIT_DAYMAX_TIME,
                                    SettingsService.getDayMaxHours(),
                                    DateUtils.getDateInLocalFormat(entry.workDate)))
                }
            }
            // delete entry
            1 -> {
                // The list always holds one entry, so the singular delete message is the one used.
                val entriesToDelete = ArrayList<Entry>()
                entriesToDelete.add(entry)
                val dialog = YesNoDialog()
                dialog.setTitle(null)
                dialog.setMessage(TranslationService.getTranslation(if (entriesToDelete.size == 1)
                    Translations.ENTRY_EDIT_MODE_DELETE_MESSAGE else Translations.ENTRIES_EDIT_MODE_DELETE_MESSAGE))
                dialog.setPositiveCaption(TranslationService.getTranslation(Translations.BTN_DELETE_CAPTION))
                dialog.setNegativeCaption(TranslationService.getTranslation(Translations.BTN_CANCEL_CAPTION))
                dialog.setPositiveListener(DeleteEntriesDialogListener(entriesToDelete, object : DeleteEntriesDialogListener.OnDeleteEntries {
                    override fun entriesToDelete(entries: List<Entry>) {
                        // The flag, deletion, sync and finishing happen only on the positive
                        // button; dismissing the dialog leaves the entry and the flag as they
                        // were.
                        entryEditingWasCancelled = false
                        val entryService = ServiceManager.getEntryService()
                        entryService.deleteEntries(entries)
                        // A one-time sync is scheduled before the activity finishes, while the
                        // activity reference is still usable.
                        SyncWorkerScheduler.scheduleOneTimeSync(this@EntryDetailsFragment.activity!!, preferencesManager, 3)
                        activity!!.finish()
                    }
                }))
                // Allowing state loss lets the dialog show even if the activity state has already
                // been saved.
                dialog.showAllowingStateLoss(activity!!.supportFragmentManager, LDialogFragment.TAG.DELETE_ENTRIES_DIALOG.name)
            }
            // edit adjustments
            5 -> {
                entryEditingWasCancelled = false
                val isSingleIntervalCaptured = serverCapabilitiesProvider.serverCapabilitiesData.isSingleInterval
                showIntervalsFragment(entry, isSingleIntervalCaptured)
            }
            // toggle release
            2 -> {
                entryEditingWasCancelled = false
                // The menu title is set to the opposite action of the new state, so it reads
                // Unrelease once the entry is released.
                if (entry.isReleased) {
                    item.setTitle(TranslationService.getTranslation(Translations.RELEASE_CAPTION))
                    entry.isReleased = false
                } else {
                    item.setTitle(TranslationService.getTranslation(Translations.UNRELEASE_CAPTION))
                    entry.isReleased = true
                }
                // User fields are refilled before the merged save, so the saved entry reflects the
                // form after the release change.
                entryForm.fillUserFields(entry, originalUserFieldsHolder, originalUserFields)
                saveEntryAfterMerge()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun showIntervalsFragment(entry: GenericEntry?, isSingleIntervalCaptured: Boolean) {
        val time: Fragment
        if (isSingleIntervalCaptured) {
            time = SingleIntervalFragment()
        } else {
            time = IntervalsFragment()
        }
        val arguments = Bundle()
        arguments.putSerializable("argEntry", entry)
        // After midnight has passed the intervals screen gets today's date instead of the entry's
        // stored work date.
        arguments.putSerializable("argWorkDate", if (midnightPassed) LocalDate.now() else (entry as Entry).workDate)
        time.arguments = arguments
        val fragmentManager = activity!!.supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        transaction.setCustomAnimations(R.anim.slide_in_in, R.anim.slide_in_out, R.anim.slide_out_in, R.anim.slide_out_out)
        transaction.replace(R.id.fragment, time, IntervalsFragment.TAG_3)
        transaction.addToBackStack(IntervalsFragment.TAG_3)
        transaction.commit()
    }

    override fun getTitle(): String {
        // Order decides the title when several flags are set: converted wins over released,
        // released over correction.
        return if (entry.isConverted)
            TranslationService.getTranslation(Translations.CONVERTED_ENTRY) else if (entry.isReleased)
            TranslationService.getTranslation(Translations.RELEASED_ENTRY) else if (entry.isCorrection) TranslationService.getTranslation(if (EntryUtils.isEntryNew(entry))
            Translations.CREATE_CORRECTION_ENTRY else Translations.EDIT_CORRECTION_ENTRY) else
            if (EntryUtils.isEntryNew(entry)) TranslationService.getTranslation(Translations.NEW_TIME_ENTRY) else TranslationService.getTranslation(Translations.EDIT_TIME_ENTRY)
    }

    private fun startTimer(dateTime: DateTime = DateTime.now().withMillisOfSecond(0)) {
        // Only the first start stamp is kept, so later restarts do not move the recorded click
        // time.
        if (mTimerClickedStartStamp == null) {
            mTimerClickedStartStamp = dateTime
        }
        var showRelease = true
        try {
            val isSingleInterval = serverCapabilitiesProvider.serverCapabilitiesData.isSingleInterval
            val baseAmount = entry.manualAdjustment
            val amount = baseAmount + IntervalsUtils.getTotalTimeForEntryIntervals(entry.intervals, isSingleInterval)
            // A zero total is validated as one unit so rounding and the day-max check see a
            // non-empty amount; any nonzero total is validated as is, e.g. 0 becomes 1 but 90
            // stays 90.
            var additionalAmount = if (amount == 0L) 1L else 0L
            val userFieldsService = ServiceManager.getUserFieldsService()
            val entryValidations = userFieldsService.getEntryValidations(entry, ufHolder)
            val roundedAmount = RoundingUtils.roundTime(entryValidations, amount + additionalAmount)
            // Throws DayMaxReachedException before any entry state changes, so a rejected start
            // leaves the intervals and timer untouched and the catch only restores the idle hours
            // display.
            EntryUtils.validateEntryAmountOnTimerStart(activity, entry, roundedAmount, isSingleInterval)
            clearZeroSingleIntervalIfRequired()
            entry.startTimer(dateTime)
            // The total is in seconds while setTime takes milliseconds, hence the factor of 1000;
            // e.g. 60 seconds of manual adjustment shows as 60000 ms.
            entryForm.hoursLayout.setTime((entry.manualAdjustment + IntervalsUtils.getTotalTimeForEntryIntervals(entry.intervals, false, isSingleInterval)) * 1000)
            entryForm.hoursLayout.setOnClickListener { stopTimer() }
            entryForm.workDateLayout.isClickable = false
            entryForm.hoursLayout.setRunning(true)
        } catch (e: DayMaxReachedException) {
            entryForm.hoursLayout.setRunning(false)
            entryForm.hoursLayout.setOnClickListener(this)
            entryForm.hoursLayout.setHours(entry.amount, entry.isCorrection)
        }

        if (releaseMenuItem != null) {
            // Release stays hidden while an interval is open, so a running entry cannot be
            // released.
            val releaseEnabled = showRelease && entry.getOpenedInterval() == null
            releaseMenuItem!!.setVisible(releaseEnabled)
        }
    }

    private fun clearZeroSingleIntervalIfRequired() {
        var curInterval: Interval? = null
        if (entry.intervals.isNotEmpty()) {
            curInterval = entry.intervals[0]
        }

        if (serverCapabilitiesProvider.serverCapabilitiesData.isSingleInterval) {
            if (entry.intervals.size == 1) {
                if (!curInterval!!.isOpened()) {
                    if (curInterval.startTime.compareTo(curInterval.stopTime) == 0) {
                        // A single closed interval whose start equals its stop and equals the
                        // entry date is treated as an empty placeholder and dropped, so the timer
                        // starts from no intervals instead of appending to a zero-length one.
                        if (curInterval.startTime.compareTo(entry.entryDate) == 0) {
                            entry.setIntervals(ArrayList())
                        }
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun on(event: SaveEntryDataEvent) {
        super.on(event)
        when (event.code) {
            // work date changed
            4 -> saveDate()
            // narrative changed
            7 -> saveNarrative()
        }
    }

    private fun saveDate() {
        // In the dual-panel layout a date change ends any open capture action mode and tree edit
        // mode before the tree is reloaded for the new date.
        if (deviceInfo.isDualPanel) {
            if (captureActionMode != null) {
                captureActionMode!!.finish()
            }
            treeEditMode = false
        }
        memoDate.text = DateUtils.getMemoFormatString(entry.workDate)
        // The captured time tree is reloaded so it matches the new work date.
        restartLoader()
    }

    private fun saveNarrative() {
        if (memoModeActive) {
            memoText.requestFocus()
            val text = memoText.editableText
            // The cursor is moved back to the position recorded by the narrative processor after
            // focus returns to the memo field.
            Selection.setSelection(text, narrativeForceCodesProcessor.cursorPosition)
        } else {
            EntryFormFragment.LOG.debug("$TAG.saveNarrative nothing to save here")
        }
    }

}
