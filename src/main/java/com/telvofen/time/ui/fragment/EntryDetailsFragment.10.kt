package com.telvofen.time.ui.fragment

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import com.google.android.material.chip.Chip
import com.telvofen.time.ui.R
import com.telvofen.time.core.model.entity.Entry
import com.telvofen.time.core.model.entity.GenericEntry
import com.telvofen.time.core.model.entity.Interval
import com.telvofen.time.core.model.entity.ProposedEntry
import com.telvofen.time.core.settings.SettingsService
import com.telvofen.time.core.translations.TranslationService
import com.telvofen.time.core.translations.Translations
import com.telvofen.time.core.utils.IntervalsUtils
import com.telvofen.time.core.utils.ReflectionUtils
import com.telvofen.time.core.utils.RoundingUtils
import com.telvofen.time.loader.CapturedTimeTreeLoader
import com.telvofen.time.loader.CapturedTimeTreeLoader.CapturedTimeData
import com.telvofen.time.mvp.contract.EntryDetailsContract
import com.telvofen.time.service.ServiceManager
import com.telvofen.time.ui.dialog.lsupport.LDialogFragment
import com.telvofen.time.ui.dialog.lsupport.YesNoDialog
import com.telvofen.time.ui.event.NotificationsEvent
import com.telvofen.time.ui.utils.CaptureUtils
import com.telvofen.time.ui.view.capture.tree.viewholder.ValueRenderer
import com.unnamed.b.atv.model.TreeNode
import com.unnamed.b.atv.view.AndroidTreeView
import java.util.TreeMap
import org.greenrobot.eventbus.EventBus
import org.joda.time.DateTime
import org.joda.time.LocalDate

@SuppressLint("ResourceAsColor")
class EntryDetailsFragment : EntryFormFragment(),
    TitledFragment,
    LoaderManager.LoaderCallbacks<CapturedTimeData>,
    EntryDetailsContract.View {
    companion object {
        val TAG = EntryDetailsFragment::class.java.simpleName
    }
    var captureActionMode: ActionMode? = null
    private val deviceInfo = ServiceManager.getDeviceUtils()
    private lateinit var entry: Entry
    private var mTimerClickedStartStamp: DateTime? = null
    private var tabsLayout: LinearLayout? = null
    private var clientMatchChip: Chip? = null
    var treeView: AndroidTreeView? = null
    private val proposedEntryIds = HashSet<String>()
    /**
     * Splits the edited entry into one entry per calendar day of its intervals. The day equal to
     * workDate stays on this entry, with its amount recomputed; every other day is saved as a
     * separate new entry. Returns the last entry created for another day, or this entry if every
     * interval falls on workDate.
     */
    private fun splitEntryAndGetTodayEntry(): Entry {
        var newEntry: Entry = entry
        // Sorted map, so the other-day entries are created and saved in date order and the
        // returned entry belongs to the last such day in that order.
        val intervalsByDate: MutableMap<LocalDate, MutableList<Interval>> =
            TreeMap(IntervalsByDateComparator)
        for (interval in entry!!.intervals) {
            // An interval is grouped by the date its start falls on, so an interval that runs past
            // midnight stays whole on its starting day.
            val date = interval.startTime.toLocalDate()
            val list = intervalsByDate[date] ?: ArrayList()
            list.add(interval)
            intervalsByDate[date] = list
        }
        // Starts as the full list so that, if no interval falls on workDate, this entry keeps all
        // its intervals instead of ending up with none.
        var todayEntryIntervals: List<Interval> = entry!!.intervals
        // Kept here and written back after the loop, so the adjustment stays on this entry and is
        // not counted again on the split-off copies.
        val manualAdjustment = entry!!.manualAdjustment
        val singleInterval = serverCapabilitiesProvider.getServerCapabilitiesData().isSingleInterval
        for (entryDate in intervalsByDate.keys) {
            val intervals =
                intervalsByDate[entryDate]!!
            if (entryDate.isEqual(entry!!.workDate)) {
                entry!!.intervals = intervals
                // Amount is the manual adjustment plus the interval total, rounded by the entry's
                // validations; for example, an adjustment of 15 plus 45 from intervals gives 60
                // before rounding.
                entry!!.amount = RoundingUtils.roundTime(
                    ServiceManager.getUserFieldsService().getEntryValidations(entry!!, ufHolder),
                    entry!!.manualAdjustment + IntervalsUtils.getTotalTimeForEntryIntervals(entry!!.intervals, singleInterval)
                )
                todayEntryIntervals = intervals
            } else {
                // A fresh Entry is created first only to take its id; the clone below copies every
                // field from this entry, so the id has to be put back to keep the copy from
                // reusing this entry's id.
                newEntry = Entry()
                val id = newEntry.id
                ReflectionUtils.cloneObject(Entry::class.java, entry, newEntry)
                newEntry.id = id
                newEntry.workDate = entryDate
                // The manual adjustment belongs only to the workDate entry, so the copy starts at
                // zero.
                newEntry.manualAdjustment = 0
                newEntry.intervals = intervals
                val entryValidations = ServiceManager.getUserFieldsService()
                    .getEntryValidations(newEntry, ufHolder)
                // Retry once if the first save fails
                if (!ServiceManager.getEntryService().saveEntry(
                        newEntry,
                        entryValidations,
                        true,
                        singleInterval
                    )) {
                    // The result of the second attempt is not checked, so a second failure leaves
                    // that day's intervals unsaved without notice.
                    ServiceManager.getEntryService().saveEntry(
                        newEntry,
                        entryValidations,
                        true,
                        singleInterval
                    )
                }
            }
        }

        entry!!.manualAdjustment = manualAdjustment
        entry!!.intervals = todayEntryIntervals
        // When overnight work is not allowed and a timer was started, a notification event with
        // code 1 is posted after the split.
        if (!SettingsService.workOvernightAllowed()) {
            if (mTimerClickedStartStamp != null) {
                EventBus.getDefault().post(NotificationsEvent(1))
            }
        }
        return newEntry
    }

    /**
     * When mergeableEntries is null, the entries to merge are looked up again at click time from
     * the current entry.
     */
    private fun getMergeDialogPositiveClickListener(mergeableEntries: List<Entry>?): DialogInterface.OnClickListener {
        return object : DialogInterface.OnClickListener {
            override fun onClick(dialogInterface: DialogInterface, i: Int) {
                dialogInterface.dismiss()
                val entriesToDelete = mergeableEntries ?: ServiceManager.getEntryService()
                    .getMergeableEntries(entry)
                val singleInterval = serverCapabilitiesProvider.getServerCapabilitiesData().isSingleInterval
                // The merge returns a new entry that replaces the field. The amount is then
                // recomputed from the merged intervals, and the absorbed entries are deleted
                // before the merged entry is saved.
                entry = ServiceManager.getEntryService().mergeAndGetEntry(activity, entry, entriesToDelete,
                    preferencesManager.operatorId, singleInterval)
                entry!!.amount = RoundingUtils.roundTime(
                    ServiceManager.getUserFieldsService().getEntryValidations(entry!!, ufHolder),
                    entry!!.manualAdjustment + IntervalsUtils.getTotalTimeForEntryIntervals(entry!!.intervals, singleInterval)
                )
                ServiceManager.getEntryService().deleteEntries(entriesToDelete)
                saveEntryAfterMerge()
            }
        }
    }

    override fun onStop() {
        // Hides the tab strip when the fragment leaves the screen, so the host does not keep
        // showing it for another screen.
        tabsLayout?.visibility = View.GONE
        super.onStop()
    }

    override fun getGenericEntry(): GenericEntry? {
        return entry
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<CapturedTimeData> {
        // Reads entry.workDate when the loader is created, so the entry must be set before the
        // loader starts. The proposedEntryIds set is passed to the loader as the same set
        // instance.
        return CapturedTimeTreeLoader(
            activity, entry!!.workDate,
            proposedEntryIds, deviceInfo.isDualPanel
        )
    }

    override fun onLoadFinished(loader: Loader<CapturedTimeData>, data: CapturedTimeData) {
        populateCaptureTree(data)
    }

    /**
     * Builds an id list in which every id, including the last, ends with ";", for example "a;b;".
     * With no selection it returns an empty string.
     */
    private fun getSelectedCaptureItems(): String {
        val sb = StringBuilder()
        for (proposedEntry in treeView!!.getSelectedValue(
            ProposedEntry::class.java
        )) {
            sb.append(proposedEntry.id).append(";")
        }
        return sb.toString()
    }

    /**
     * Walks the whole subtree recursively, so every nested ValueRenderer gets the handlers, not
     * only the direct children. Long-pressing starts the capture action mode, and the mode ends
     * once nothing is left selected.
     */
    private fun updateLongClickHandler(node: TreeNode) {
        for (subNode in node.children) {
            val baseNodeViewHolder =
                subNode.viewHolder as? ValueRenderer
            if (baseNodeViewHolder != null) {
                baseNodeViewHolder.setOnLongClickListener(object : View.OnLongClickListener {
                    override fun onLongClick(v: View?): Boolean {
                        captureActionMode =
                            (activity as AppCompatActivity).startSupportActionMode(
                                treeAMCallback!!
                            )
                        return true
                    }
                })
                baseNodeViewHolder.setSelectionChangeListener(object :
                    TreeNode.SelectionChangeListener {
                    override fun afterNoItemsSelected() {
                        if (captureActionMode != null) {
                            captureActionMode!!.finish()
                        }
                    }
                })
            }
            // This checks the same view holder again and sets the same selection listener a second
            // time.
            val selectionViewHolder =
                subNode.viewHolder as? ValueRenderer
            if (selectionViewHolder != null) {
                selectionViewHolder.setSelectionChangeListener(object :
                    TreeNode.SelectionChangeListener {
                    override fun afterNoItemsSelected() {
                        if (captureActionMode != null) {
                            captureActionMode!!.finish()
                        }
                    }
                })
            }
            updateLongClickHandler(subNode)
        }
    }

    /**
     * Remembers the ids of the merged proposed entries so that later loader runs receive them
     * through proposedEntryIds.
     */
    fun addProposedEntriesToEntry(checkedEntries: List<ProposedEntry>) {
        for (proposedEntry in checkedEntries) {
            proposedEntryIds.add(proposedEntry.id)
        }
        val singleInterval = serverCapabilitiesProvider.getServerCapabilitiesData().isSingleInterval
        ServiceManager.getEntryService().mergeEntryWithProposedEntries(activity,
            entry, checkedEntries, singleInterval, false)
    }

    private fun applyInterfaceMemoChangesForClientChip(text: String?, visibility: Int) {
        clientMatchChip!!.text = TranslationService
            .getTranslation(Translations.ENTRY_CLIENT_CAPTION).toString() + ": " + text
        clientMatchChip!!.visibility = visibility
    }

    private fun applyStateToChip(chip: Chip?, expanded: Boolean) {
        if (expanded) {
            chip?.setCloseIcon(context?.getDrawable(R.drawable.ic_baseline_expand_more_with_cancel))
            // In the expanded state a larger icon with a negative start padding pulls the icon
            // closer to the chip text.
            chip?.closeIconSize = dpToPx(50f)
            chip?.closeIconStartPadding = dpToPx(-8f)
        } else {
            chip?.setCloseIcon(context?.getDrawable(R.drawable.ic_baseline_cancel))
            chip?.closeIconSize = dpToPx(20f)
            chip?.closeIconStartPadding = dpToPx(0f)
        }
    }
    private fun dpToPx(dp: Float): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics)
    }

    override fun onLoaderReset(loader: Loader<CapturedTimeData>) {
    }

    private inner class ExclusionListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            // Selection is read before the dialog is dismissed.
            val checkedItems = this@EntryDetailsFragment.treeView!!.getSelectedValue(
                ProposedEntry::class.java
            )
            dialog.dismiss()
            val exclusionDialog = YesNoDialog()
            var exclusionMessage: String? = ""
            // Choice 1 excludes by contact; any other choice excludes the selected entries
            // themselves. If no contact is found for choice 1, the message stays empty.
            if (which == 1) {
                val contact = ServiceManager.getContactService()
                    .getContactById(CaptureUtils.getContactId(checkedItems))
                if (contact != null) {
                    exclusionMessage = TranslationService.getTranslation(
                        Translations.EXCLUDE_ENTRIES_BY_CONTACT_DIALOG_MESSAGE,
                        contact.name
                    )
                }
            } else {
                exclusionMessage = if (checkedItems.size == 1) TranslationService
                    .getTranslation(Translations.EXCLUDE_ENTRY_DIALOG_MESSAGE) else TranslationService
                    .getTranslation(Translations.EXCLUDE_ENTRIES_DIALOG_MESSAGE)
            }
            exclusionDialog.setMessage(exclusionMessage!!)
            exclusionDialog.setPositiveListener(ExclusionPositiveClickListener(checkedItems, which))
            exclusionDialog.setNegativeCaption(
                TranslationService
                    .getTranslation(Translations.BTN_CANCEL_CAPTION)
            )
            exclusionDialog.setPositiveCaption(
                TranslationService
                    .getTranslation(Translations.BTN_EXCLUDE_CAPTION)
            )
            // Uses showAllowingStateLoss, so the confirmation is still shown if the activity state
            // has already been saved, and not lost by an exception.
            exclusionDialog.showAllowingStateLoss(
                activity!!.supportFragmentManager, LDialogFragment.TAG.EXCLUDE_DIALOG.name
            )
        }

    }
}
