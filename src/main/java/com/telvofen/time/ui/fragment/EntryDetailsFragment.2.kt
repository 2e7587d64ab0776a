package com.telvofen.time.ui.fragment

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.appcompat.view.ActionMode
import androidx.loader.app.LoaderManager
import com.google.android.material.chip.Chip
import com.telvofen.time.adapter.MatchedValidationAdapter
import com.telvofen.time.common.smartmemo.Match
import com.telvofen.time.common.smartmemo.Validation
import com.telvofen.time.core.model.entity.Entry
import com.telvofen.time.core.model.entity.ProposedEntry
import com.telvofen.time.core.translations.TranslationService
import com.telvofen.time.core.translations.Translations
import com.telvofen.time.loader.CapturedTimeTreeLoader
import com.telvofen.time.mvp.contract.EntryDetailsContract
import com.telvofen.time.service.ServiceManager
import com.telvofen.time.synchronization.SyncWorkerScheduler
import com.telvofen.time.ui.dialog.CaptureExclusionDialog
import com.telvofen.time.ui.dialog.DeleteEntriesDialogListener
import com.telvofen.time.ui.dialog.lsupport.LDialogFragment
import com.telvofen.time.ui.dialog.lsupport.WarningDialog
import com.telvofen.time.ui.dialog.lsupport.YesNoDialog
import com.telvofen.time.ui.model.NameDisplay
import com.telvofen.time.ui.utils.CaptureUtils
import com.unnamed.b.atv.view.AndroidTreeView
import org.joda.time.DateTime

@SuppressLint("ResourceAsColor")
class EntryDetailsFragment :
    EntryFormFragment(), TitledFragment,
    LoaderManager.LoaderCallbacks<CapturedTimeTreeLoader.CapturedTimeData>, EntryDetailsContract.View {

    private val ARG_TIMER_CLICKED_START_STAMP = "timerClickedStartStamp"
    private val ARG_MIDNIGHT_PASSED = "midnightPassed"
    /**
     * Key for the memo mode flag in the saved state.
     */
    private val ARG_MEMO_MODE_ACTIVE = "_memoModeActive"
    private var midnightPassed : Boolean = false
    private var memoModeActive : Boolean = false
    private var mTimerClickedStartStamp: DateTime? = null
    lateinit var entry: Entry
    var captureForceReload: Boolean = false
    private var durationMatchChip: Chip? = null
    private var clientMatchChip: Chip? = null

    private var mattersList: ListView? = null
    private var clientList: ListView? = null
    private var mattersListContainer: View? = null
    private var clientListContainer: View? = null
    private var areMattersFoundPrimarily: Boolean = false
    private var clientsForMatters: MutableMap<Validation, Validation>? = null
    private lateinit var presenter: EntryDetailsContract.Presenter

    private var onDayMaxDialogPositiveClickListener: DialogInterface.OnClickListener? = null

    var treeView: AndroidTreeView? = null
    private var captureContainer: ViewGroup? = null
    var captureActionMode: ActionMode? = null


    /**
     * The smart-memo selections are saved as separate id, name and parent id strings, and only
     * when they are set. Capture state is saved only once its views exist.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putSerializable(ARG_TIMER_CLICKED_START_STAMP, mTimerClickedStartStamp)
        outState.putBoolean(ARG_MIDNIGHT_PASSED, midnightPassed)
        outState.putBoolean(ARG_MEMO_MODE_ACTIVE, memoModeActive)
        if (presenter.selectedSmartMemoClient != null) {
            outState.putString(ARG_SMART_MEMO_SELECTED_CLIENT_ID, presenter.selectedSmartMemoClient!!.id)
            outState.putString(ARG_SMART_MEMO_SELECTED_CLIENT_NAME, presenter.selectedSmartMemoClient!!.name)
        }
        if (presenter.selectedSmartMemoMatter != null) {
            outState.putString(ARG_SMART_MEMO_SELECTED_MATTER_ID, presenter.selectedSmartMemoMatter!!.id)
            outState.putString(ARG_SMART_MEMO_SELECTED_MATTER_NAME, presenter.selectedSmartMemoMatter!!.name)
            outState.putString(ARG_SMART_MEMO_SELECTED_MATTER_PARENT_ID, presenter.selectedSmartMemoMatter!!.parentId)
        }
        captureContainer?.let {
            outState.putBoolean(ARG_CAPTURE_ITEMS_VISIBLE, it.visibility == View.VISIBLE)
        }
        treeView?.let {
            // The tree's selection is saved next to its select-mode flag, so both can come back
            // together.
            outState.putString(ARG_CAPTURE_TREE_SELECTED_ITEMS, getSelectedCaptureItems())
            outState.putBoolean(ARG_CAPTURE_TREE_SELECTION, it.selectModeEnabled())
        }
    }

    /**
     * Dialog fragments outlive a configuration change, but their click listeners do not. Each
     * dialog still shown is found by tag and given new listeners bound to this fragment.
     */
    private fun restoreDialogs() {
        (activity?.supportFragmentManager?.findFragmentByTag(LDialogFragment.TAG.DELETE_ENTRIES_DIALOG.name) as YesNoDialog?)
            ?.setPositiveListener(
                DeleteEntriesDialogListener(ArrayList<Entry>().apply { add(entry) }, object: DeleteEntriesDialogListener.OnDeleteEntries {
                    override fun entriesToDelete(entriesDeleted: MutableList<Entry>) {
                        ServiceManager.getEntryService().deleteEntries(entriesDeleted)
                        // Syncs once after a local delete so the server matches, then closes the
                        // screen because the entry is gone.
                        SyncWorkerScheduler.scheduleOneTimeSync(activity!!, preferencesManager, 3)
                        activity?.finish()
                    }
                }))

        (activity?.supportFragmentManager?.findFragmentByTag(LDialogFragment.TAG.MERGE_ENTRIES_DIALOG.name) as YesNoDialog?)
            ?.also {
                it.setPositiveListener(mergeDialogPositiveClickListener)
                it.setNegativeListener(mergeDialogNegativeClickListener)
            }

        (activity?.supportFragmentManager?.findFragmentByTag(DELETE_CAPTURE_ITEM_DIALOG.name) as CaptureExclusionDialog?)
            ?.also { dialog ->
                dialog.setNeutralListener(DialogInterface.OnClickListener { di, _ ->
                    di.dismiss()
                    // Deletes the proposed entries selected in the capture tree. The forced reload
                    // and loader restart then rebuild the tree without them.
                    ServiceManager.getProposedEntryService().deleteProposedEntries(treeView!!
                        .getSelectedValue(ProposedEntry::class.java))
                    captureForceReload = true
                    restartLoader()
                    captureActionMode?.finish()
                })
                // Both the positive and the negative button go to an ExclusionListener.
                dialog.setPositiveListener(ExclusionListener())
                dialog.setNegativeListener(ExclusionListener())
            }

        (activity?.supportFragmentManager?.findFragmentByTag(EXCLUDE_DIALOG.name) as YesNoDialog?)
            ?.setPositiveListener(DialogInterface.OnClickListener { di, _ ->
                di.dismiss()
                // Ends selection mode before the exclusion call. The values passed are still read
                // from the tree's current selection.
                captureActionMode?.finish()
                ServiceManager.getProposedEntryService().excludeCapturedEntries(
                    treeView!!.getSelectedValue(ProposedEntry::class.java),
                    CaptureUtils.containsContactFields(treeView!!.getSelectedValue(ProposedEntry::class.java)),
                    preferencesManager.timekeeperId
                )
                // Schedules a one-time sync so the exclusion reaches the server.
                SyncWorkerScheduler.scheduleOneTimeSync(activity!!, preferencesManager)
            })
        (activity?.supportFragmentManager?.findFragmentByTag(LDialogFragment.TAG.ENTRY_AMOUNT_CORRECTED_DIALOG.name) as WarningDialog?)
            ?.setOnPositiveClickListener(onDayMaxDialogPositiveClickListener)
    }

    // Vertical offset of the given view from the top of this fragment's root view.
    private fun getRelativeTop(myView: View): Int {
        // Without a root view there is no reference point, so the offset is 0.
        view ?: return 0
        val locationOffset = IntArray(2).also { view!!.getLocationInWindow(it) }
        val location = IntArray(2).also { myView.getLocationInWindow(it) }

        // Both points are window coordinates, so their difference is the offset inside the root. A
        // view at window y=500 under a root at y=120 gives 380.
        return (location[1] - locationOffset[1])
    }

    /**
     * A null match clears the chip's text and hides it. Any other match shows its text.
     */
    override fun applyDuration(match: Match?) {
        durationMatchChip!!.apply {
            text = if (match == null) "" else match.text
            visibility = if (match == null) View.GONE else View.VISIBLE
        }
    }

    /**
     * An empty list hides the chip but leaves the client list and the presenter's selection as
     * they were.
     */
    override fun applyClients(clientMatches: List<Validation>) {
        var clientMatchText = ""
        var clientMatchVisibility = View.VISIBLE
        if (!clientMatches.isEmpty()) {
            // The first client match after a matter-first search drops the matter list and its
            // client map, then collapses the matter container to 0x0 so only the client list
            // shows.
            if (areMattersFoundPrimarily) {
                areMattersFoundPrimarily = false
                clientsForMatters = LinkedHashMap()
                mattersList!!.adapter = null
                mattersListContainer!!.layoutParams.apply {
                    this.height = 0
                    this.width = 0
                }
            }
            // Keeps the presenter's current client object when it equals the first match.
            // Otherwise the first match becomes the selection.
            val client =
                    if (presenter.selectedSmartMemoClient == clientMatches.first()) presenter.selectedSmartMemoClient
                    else clientMatches.first()

            // Falls back to the first match when the chosen client is not among the matches.
            val clientS = if (client in clientMatches) client else clientMatches.first()
            clientMatchText = "${TranslationService.getTranslation(Translations.ENTRY_CLIENT_CAPTION)}: ${clientS?.name}"
            if (clientMatches.size > 1) {
                clientList?.adapter = MatchedValidationAdapter(context!!, preferencesManager,
                    clientMatches, NameDisplay.getById(
                            preferencesManager.getNameDisplayId(NameDisplay.NAME_ID.id)
                    ), clientMatches.indexOf(clientS), idNameFormatter)

                clientListContainer?.layoutParams?.apply{
                    // Height fits every row with no scrolling: a 2dp pad, 48dp per row and one
                    // divider between each pair. With 3 matches and a 1px divider that is 2dp +
                    // 144dp + 2px.
                    this.height = dpToPx(2f).toInt() + clientMatches.size * dpToPx(48f).toInt() + (clientMatches.size - 1) * clientList!!.getDividerHeight()
                }
                // Reassigning the same params object makes the container lay itself out again, so
                // the height change takes effect.
                clientListContainer?.let { it.layoutParams = it.layoutParams }
            } else {
                // With a single match there is nothing to choose, so the list is emptied and
                // collapsed to 0x0.
                clientList?.adapter = null
                clientListContainer?.layoutParams?.apply { this.height = 0; this.width = 0 }
            }

            // The selection is stored only when matches exist, and it is what onSaveInstanceState
            // writes out.
            presenter.selectedSmartMemoClient = clientS
        } else {
            clientMatchVisibility = View.GONE
        }
        clientMatchChip?.text = clientMatchText
        clientMatchChip?.visibility = clientMatchVisibility
        // Marks the chip only when more than one client is possible.
        applyStateToChip(clientMatchChip, clientMatches.size > 1)
    }

    companion object {

        private val ARG_CAPTURE_ITEMS_VISIBLE = "_captureItemsVisible"
        private val ARG_SMART_MEMO_SELECTED_CLIENT_ID = "ARG_SMART_MEMO_SELECTED_CLIENT_ID"
        private val ARG_SMART_MEMO_SELECTED_CLIENT_NAME = "ARG_SMART_MEMO_SELECTED_CLIENT_NAME"
        private val ARG_SMART_MEMO_SELECTED_MATTER_ID = "ARG_SMART_MEMO_SELECTED_MATTER_ID"
        private val ARG_SMART_MEMO_SELECTED_MATTER_NAME = "ARG_SMART_MEMO_SELECTED_MATTER_NAME"
        private val ARG_SMART_MEMO_SELECTED_MATTER_PARENT_ID = "ARG_SMART_MEMO_SELECTED_MATTER_PARENT_ID"
        private val ARG_CAPTURE_TREE_SELECTED_ITEMS = "_captureTreeSelectedItems"
        private val ARG_CAPTURE_TREE_SELECTION = "_captureTreeSelection"

        /**
         * Tags used to find the capture dialogs again in restoreDialogs.
         */
        private val DELETE_CAPTURE_ITEM_DIALOG = LDialogFragment.TAG.DELETE_CAPTURE_ITEM_DIALOG
        private val EXCLUDE_DIALOG = LDialogFragment.TAG.EXCLUDE_DIALOG
    }
}
