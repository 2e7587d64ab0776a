/*
 * Edits one time entry in two views: a classic field form and a free-text memo that the presenter
 * parses into duration, client and matter matches. The entry comes from the arguments or saved
 * state in onCreate, and init binds the views and their listeners. Memo edits go through
 * processSmartMemo to the presenter, back into the apply* callbacks that fill the chips, and then
 * into updateFields, which posts SaveEntryDataEvent values to the form. Saving runs in a fixed
 * chain: saveEntry offers a merge, saveEntryAfterMerge stops a timer started here, and
 * saveEntryAfterDayMaxValidation splits a day-crossing entry, stores it and schedules a sync. On
 * dual-panel devices a loader fills an inline tree of captured proposed entries, with an action
 * mode for acting on selected items.
 */
package com.telvofen.time.ui.fragment

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.view.ActionMode
import androidx.loader.app.LoaderManager
import com.github.johnkil.print.PrintView
import com.github.mrengineer13.snackbar.SnackBar
import com.google.android.material.chip.Chip
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.telvofen.time.R
import com.telvofen.time.common.smartmemo.Validation
import com.telvofen.time.core.model.entity.Entry
import com.telvofen.time.core.model.udf.UFResultHolder
import com.telvofen.time.core.settings.SettingsService
import com.telvofen.time.core.translations.TranslationService
import com.telvofen.time.core.translations.Translations
import com.telvofen.time.core.utils.DateUtils
import com.telvofen.time.core.utils.DeviceUtils
import com.telvofen.time.core.utils.SettingsUtils
import com.telvofen.time.core.utils.TextUtils
import com.telvofen.time.core.utils.UDFUtils
import com.telvofen.time.loader.CapturedTimeTreeLoader
import com.telvofen.time.mvp.contract.EntryDetailsContract
import com.telvofen.time.mvp.presenter.EntryDetailsPresenter
import com.telvofen.time.service.ServiceManager
import com.telvofen.time.utils.EntryUtils
import com.unnamed.b.atv.view.AndroidTreeView
import org.joda.time.DateTime
import org.joda.time.LocalDate
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout
import com.telvofen.time.adapter.MatchedValidationAdapter
import com.telvofen.time.common.smartmemo.Match
import com.telvofen.time.core.model.entity.ProposedEntry
import com.telvofen.time.synchronization.SyncWorkerScheduler
import com.telvofen.time.ui.dialog.CaptureExclusionDialog
import com.telvofen.time.ui.dialog.DeleteEntriesDialogListener
import com.telvofen.time.ui.dialog.lsupport.LDialogFragment
import com.telvofen.time.ui.dialog.lsupport.WarningDialog
import com.telvofen.time.ui.dialog.lsupport.YesNoDialog
import com.telvofen.time.ui.model.NameDisplay
import com.telvofen.time.ui.utils.CaptureUtils
import android.content.Intent
import java.util.Locale
import android.speech.RecognizerIntent
import android.text.Editable
import android.text.Selection
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import com.telvofen.time.core.utils.IntervalsUtils
import com.telvofen.time.core.utils.RoundingUtils
import com.telvofen.time.ui.view.SwipeDismissTouchListener
import com.telvofen.time.ui.view.Timer
import java.util.ArrayList
import java.util.HashSet
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.view.ViewAnimationUtils
import android.view.ViewTreeObserver
import android.widget.AdapterView
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh
import uk.co.senab.actionbarpulltorefresh.library.HeaderTransformer
import uk.co.senab.actionbarpulltorefresh.library.Options
import com.telvofen.time.core.model.entity.Client
import com.telvofen.time.core.model.entity.Matter
import com.telvofen.time.ui.event.SaveEntryDataEvent
import org.greenrobot.eventbus.EventBus
import android.graphics.Color
import android.view.Menu
import android.view.MenuInflater
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.MenuItemCompat
import com.telvofen.time.core.utils.EqualsUtil
import com.telvofen.time.loader.LoaderIDs
import com.telvofen.time.ui.dialog.lsupport.CaptureGroupingDialog
import com.telvofen.time.ui.event.CaptureGroupingUpdated
import com.telvofen.time.ui.utils.ShowcaseManager
import com.telvofen.time.ui.view.showcaseview.ShowcaseConfig
import com.telvofen.time.utils.ProposedEntryUtils
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import androidx.fragment.app.Fragment
import com.telvofen.time.core.exception.DayMaxReachedException
import com.telvofen.time.core.model.entity.GenericEntry
import com.telvofen.time.core.model.entity.Interval
import com.telvofen.time.core.model.entity.Billable
import com.telvofen.time.core.settings.EntryFutureLimitProvider
import com.telvofen.time.core.settings.SettingsServiceWrapper
import com.telvofen.time.service.impl.TimerService
import com.telvofen.time.ui.event.AddProposedEntriesEvent
import com.telvofen.time.ui.event.NotificationsEvent
import android.util.TypedValue
import androidx.loader.content.Loader
import com.telvofen.time.core.utils.ReflectionUtils
import com.telvofen.time.loader.CapturedTimeTreeLoader.CapturedTimeData
import com.telvofen.time.ui.view.capture.tree.viewholder.ValueRenderer
import com.unnamed.b.atv.model.TreeNode
import java.util.TreeMap

/**
 * Entry details screen. A pull shows the entry status in a snackbar, and smart memo chips offer
 * duration, client and matter matches that open reveal popups for picking another value.
 */
// Entry details form: handles the entry timer, the merge and save flow,
// and the proposed entry hand-off.
@SuppressLint("ResourceAsColor")
class EntryDetailsFragment : EntryFormFragment(), TitledFragment, LoaderManager.LoaderCallbacks<CapturedTimeTreeLoader.CapturedTimeData>, EntryDetailsContract.View {

    /**
     * The entry being edited. Every path reads and writes this one object, and the merge listener
     * replaces it with the merged entry, so nothing should keep a reference to it across a merge.
     * It is assigned in readEntryFromBundle and must not be read before onCreate has run.
     */
    internal lateinit var entry: Entry

    /**
     * Set by attachPresenter in onCreate before readEntryFromBundle runs, because reading the
     * bundle writes the presenter's selected smart memo client and matter. Swapping those two
     * steps would touch an uninitialised lateinit.
     */
    private lateinit var presenter: EntryDetailsContract.Presenter
    /**
     * True when SettingsUtils.isDateOutsideLimitScopes returns anything but 0 for the work date.
     * It is one of the conditions that make the entry read-only.
     */
    private var isDateOutsideLimitScopes = false

    /**
     * Snapshot of the entry, taken when the bundle is read and again on each switch to the entry
     * tab. On returning to the memo tab it is compared with the live entry to see whether fields
     * were changed by hand. It is null once smart memo has been switched off.
     */
    private var savedSmartEntry: Entry? = null
    /**
     * Set before a reload triggered by deleting captured items or by a grouping change, and reset
     * when the capture tree is next populated.
     */
    internal var captureForceReload: Boolean = false
    private var startListeningButton: FloatingActionButton? = null
    private var mPullToRefreshLayout: PullToRefreshLayout? = null

    // *************************************************************************
    // Capture Tree
    // *************************************************************************
    private var areMattersFoundPrimarily: Boolean = false
    /**
     * Maps each matched matter to the single client whose id equals the matter's parentId. It is
     * filled only when matters were found without a visible client chip, and it gives the client
     * for the chosen matter.
     */
    private var clientsForMatters: MutableMap<Validation, Validation> = mutableMapOf()
    private var captureDataVisible: Boolean = false
    private var tabsLayout: LinearLayout? = null
    /**
     * Restored from saved state. When true, populateCaptureTree reopens the action mode and
     * selection mode after the tree is rebuilt. It is cleared when the work date changes on dual
     * panel.
     */
    private var treeEditMode: Boolean = false
    /**
     * Guards setClientsListPopupMargins so the global layout listener positions the popup once per
     * reveal. animateClientsListReveal resets it to false before each reveal, and the matters flag
     * below works the same way.
     */
    private var clientsListSizeAlreadySet = false
    private var mattersListSizeAlreadySet = false
    internal var treeView: AndroidTreeView? = null
    private var tabs: Array<TextView>? = null
    private var clientListContainer: View? = null
    private var clientList: ListView? = null
    private var mattersListContainer: View? = null
    private var mattersList: ListView? = null
    private var captureContainer: ViewGroup? = null
    internal var captureActionMode: ActionMode? = null
    /**
     * Semicolon-separated proposed entry ids restored from saved state. They are applied once to
     * the rebuilt tree and then set to null, so later reloads do not reselect them.
     */
    private var selectedCaptureItems: String? = null
    /**
     * Used both by the day-max warning shown during save and by the restored copy of that warning.
     * Its button continues the save, skipping the timer stop step.
     */
    private val onDayMaxDialogPositiveClickListener: DialogInterface.OnClickListener = DialogInterface.OnClickListener { _, _ ->
        saveEntryAfterDayMaxValidation()
    }
    private val treeAMCallback = EntryDetailsFragmentTreeAMCallback1(this)

    /**
     * Fixed at true, so the memo condition in readEntryFromBundle does not depend on the "memo"
     * argument.
     */
    private val memoEnabled: Boolean = true

    private val deviceInfo: DeviceUtils = DeviceUtils.getInstance()

    /**
     * For an unsynchronized entry the text depends on network availability and on the release
     * flag, which gives four possible status strings. For a synchronized entry it is the stored
     * status, or null when that is empty.
     */
    private val entryStatus: CharSequence?
        get() {
            return if (!entry.isSynchronized) {
                if (DeviceUtils.getInstance().isNetworkAvailable(activity))
                    TranslationService.getTranslation(if (entry.isReleased) Translations.ONLINE_MODE_STATUS_RELEASE else Translations.ONLINE_MODE_STATUS)
                else
                    TranslationService.getTranslation(if (entry.isReleased) Translations.OFFLINE_MODE_STATUS_RELEASE else Translations.OFFLINE_MODE_STATUS)
            } else if (!TextUtils.isEmpty(entry.status)) entry.status else null
        }

    // *************************************************************************
    // Common
    // *************************************************************************

    private val proposedEntryIds = HashSet<String>()
    /**
     * Whether the memo tabs exist at all: it is set only for new entries that are not corrections.
     * memoModeActive below records which tab is currently shown.
     */
    private var memoMode = true

    private var entryEditingWasCancelled = true
    private var memoFormView: View? = null
    private var entryFormView: View? = null
    private var coverLayout: FrameLayout? = null
    private var matchesContainer: View? = null
    private lateinit var memoText: EditText
    private lateinit var memoDate: TextView
    private var matterMatchChip: Chip? = null
    private var durationMatchChip: Chip? = null
    private var clientMatchChip: Chip? = null
    private var releaseMenuItem: MenuItem? = null
    /**
     * Which tab is shown. It comes from the bundle, or else is true when the memo preference is
     * set or a "memo" argument is present. processSmartMemo and saveNarrative act only while it is
     * true.
     */
    private var memoModeActive: Boolean = false
    /**
     * Turned on in initSmartMemo. It is turned off for good on this instance when the user returns
     * to the memo tab after editing fields by hand, and once it is off processSmartMemo returns
     * early.
     */
    private var smartMemoEnabled: Boolean = false
    private var snackBar: SnackBar? = null

    /**
     * Time of the first timer start on this screen. It is kept across recreation through saved
     * state and handed to TimerService when saving, so a timer started here is stopped as part of
     * the save.
     */
    private var mTimerClickedStartStamp: DateTime? = null
    /**
     * Set when the midnight notification arrives. It makes the intervals screen use today as its
     * date and makes saving split the entry by day.
     */
    private var midnightPassed: Boolean = false

    /**
     * Built anew at each read with no preloaded list, so the mergeable entries are fetched when
     * the button is pressed. This form is the one attached to a merge dialog restored after
     * recreation.
     */
    private val mergeDialogPositiveClickListener: DialogInterface.OnClickListener
        get() = getMergeDialogPositiveClickListener(null)

    /**
     * Declining the merge still saves the entry, only without merging.
     */
    private val mergeDialogNegativeClickListener: DialogInterface.OnClickListener
        get() = DialogInterface.OnClickListener { dialogInterface, _ ->
            dialogInterface.dismiss()
            saveEntryAfterMerge()
        }

    private var entryStatusLayout: RelativeLayout? = null
    private var entryStatusIcon: PrintView? = null
    private var entryStatusTv: TextView? = null

    /**
     * The presenter must be attached first, because readEntryFromBundle writes its selections.
     * Saved state wins over the arguments, and only on a restore are the capture flags read and
     * the dialog listeners attached again.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        attachPresenter(EntryDetailsPresenter(this, preferencesManager))

        if (savedInstanceState != null) {
            readEntryFromBundle(savedInstanceState)
            captureDataVisible = savedInstanceState.getBoolean(ARG_VISIBLE_CAPTURE)
            treeEditMode = savedInstanceState.getBoolean(ARG_CAPTURE_TREE_SELECTION)
            selectedCaptureItems = savedInstanceState.getString(ARG_CAPTURE_SELECTED_ITEMS)
            restoreDialogs()
        } else if (arguments != null) {
            readEntryFromBundle(arguments!!)
        }
    }

    /**
     * Builds the edit state from either the arguments or saved state. A smart memo client is
     * restored only when both id and name are present, and a matter only when id, name and parent
     * id are all present. Without an "entry" value, a new entry for today is created for the
     * current timekeeper and operator.
     */
    private fun readEntryFromBundle(bundle: Bundle) {
        val clientId = bundle.getString(ARG_SMART_MEMO_SELECTED_CLIENT_ID)
        val clientName = bundle.getString(ARG_SMART_MEMO_SELECTED_CLIENT_NAME)
        if (clientId != null && clientName != null) {
            presenter.selectedSmartMemoClient = Validation(clientName, clientId, "")
        }
        val matterId = bundle.getString(ARG_SMART_MEMO_SELECTED_MATTER_ID)
        val matterName = bundle.getString(ARG_SMART_MEMO_SELECTED_MATTER_NAME)
        val matterParentId = bundle.getString(ARG_SMART_MEMO_SELECTED_MATTER_PARENT_ID)
        if (matterId != null && matterName != null && matterParentId != null) {
            presenter.selectedSmartMemoMatter = Validation(matterName, matterId, matterParentId)
        }
        memoModeActive = bundle.getBoolean(ARG_MEMO_MODE_ACTIVE, preferencesManager.memoMode || bundle.containsKey("memo"))
        val singleInterval = serverCapabilitiesProvider.getServerCapabilitiesData()!!.isSingleInterval
        this.entry = (bundle.getSerializable("entry") ?: ServiceManager.getEntryService().getNewEntry(LocalDate.now(), preferencesManager.timekeeperId, preferencesManager.operatorId, singleInterval)) as Entry
        // Timezone and validations are refreshed on every read, a restore included, before the
        // user fields are loaded for this entry.
        entry.timezone = DateUtils.getCurrentTimezoneOffset()
        ServiceManager.getEntryService().refreshEntryValidations(entry)
        this.ufHolder = ServiceManager.getUserFieldsService().getUserFields(entry)
        // These key literals match ARG_TIMER_CLICKED_START_STAMP and ARG_MIDNIGHT_PASSED, which
        // onSaveInstanceState writes. Renaming one side loses the value on restore.
        mTimerClickedStartStamp = bundle.getSerializable("timerClickedStartStamp") as DateTime?

        this.midnightPassed = bundle.getBoolean("midnightPassed")
        this.isDateOutsideLimitScopes = SettingsUtils.isDateOutsideLimitScopes(entry.workDate) != 0

        // The entry is read-only when its date is outside the allowed range, when it is released
        // or converted, or when it is a correction while negative entries are not allowed.
        // Example: a released entry with a date inside the range is still read-only.
        this.readOnlyEntry = this.isDateOutsideLimitScopes || entry.isReleased || entry.isConverted ||
                !SettingsService.isNegativeEntriesAllowed() && entry.isCorrection

        // Memo mode needs a new entry that is not a correction. Because memoEnabled is true, the
        // "memo" key has no effect on this line.
        this.memoMode = (EntryUtils.isEntryNew(entry) && (!entry.isCorrection && (memoEnabled || bundle.containsKey("memo"))))
        // Copies of the user field values taken at load time. They are passed to fillUserFields on
        // save and on release.
        this.originalUserFieldsHolder = UFResultHolder()
        this.originalUserFieldsHolder.userFields = HashMap(ufHolder.userFields)
        this.originalUserFields = UDFUtils.getUserFieldsMap(entry)
        // The clone is the first snapshot for the memo tab comparison. If cloning fails,
        // savedSmartEntry stays null and initCreationTabs skips the comparison.
        try {
            this.savedSmartEntry = entry.clone() as Entry
        } catch (e: CloneNotSupportedException) {
            e.printStackTrace()
        }

    }

    /**
     * Inflates the layout and hands it to init, which binds everything and returns the same view.
     */
    override fun entryFormOnCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_entry_details, container, false)

        return init(inflater, view)
    }

    /**
     * The pull-to-refresh layout is torn down by hand before the base class destroys the view.
     */
    override fun onDestroyView() {
        if (this.mPullToRefreshLayout != null) {
            this.mPullToRefreshLayout!!.destroyManually()
        }
        super.onDestroyView()
    }

    override fun attachPresenter(presenter: EntryDetailsContract.Presenter) {
        this.presenter = presenter
    }

    /**
     * Saves the timer stamp, the midnight flag, the active tab, the smart memo picks split into
     * plain strings, and the capture panel state. Each capture key is written only when its
     * container or tree exists.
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
            // The ids string comes from getSelectedCaptureItems, for example "a;b;". Its key has
            // the same string as ARG_CAPTURE_SELECTED_ITEMS, which onCreate reads.
            outState.putString(ARG_CAPTURE_TREE_SELECTED_ITEMS, getSelectedCaptureItems())
            outState.putBoolean(ARG_CAPTURE_TREE_SELECTION, it.selectModeEnabled())
        }
    }

    /**
     * Called from onCreate on a restore. Dialogs still present in the fragment manager under these
     * tags get their click listeners from this instance, so their buttons act on this instance's
     * entry and tree. A lookup that finds no dialog yields null, and that chain then does nothing.
     */
    private fun restoreDialogs() {
        (activity?.supportFragmentManager?.findFragmentByTag(LDialogFragment.TAG.DELETE_ENTRIES_DIALOG.name) as YesNoDialog?)
            ?.setPositiveListener(
                DeleteEntriesDialogListener(ArrayList<Entry>().apply { add(entry) }, object: DeleteEntriesDialogListener.OnDeleteEntries {
                    override fun entriesToDelete(entriesDeleted: MutableList<Entry>) {
                        ServiceManager.getEntryService().deleteEntries(entriesDeleted)
                        // The sync is scheduled with a delay argument of 3, as after a delete from
                        // the menu, before the activity is closed.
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
                    // Removes the proposed entries selected in the tree, then forces a reload so
                    // the tree and the captured total reflect the removal, and closes the action
                    // mode.
                    ServiceManager.getProposedEntryService().deleteProposedEntries(treeView!!
                        .getSelectedValue(ProposedEntry::class.java))
                    captureForceReload = true
                    restartLoader()
                    captureActionMode?.finish()
                })
                // Both buttons open the same follow-up confirmation, and ExclusionListener picks
                // its message from the button index it receives.
                dialog.setPositiveListener(ExclusionListener())
                dialog.setNegativeListener(ExclusionListener())
            }

        (activity?.supportFragmentManager?.findFragmentByTag(EXCLUDE_DIALOG.name) as YesNoDialog?)
            ?.setPositiveListener(DialogInterface.OnClickListener { di, _ ->
                di.dismiss()
                captureActionMode?.finish()
                // The contact-fields flag is computed from the same selection that is excluded.
                // The action mode is finished before the exclusion runs.
                ServiceManager.getProposedEntryService().excludeCapturedEntries(
                    treeView!!.getSelectedValue(ProposedEntry::class.java),
                    CaptureUtils.containsContactFields(treeView!!.getSelectedValue(ProposedEntry::class.java)),
                    preferencesManager.timekeeperId
                )
                SyncWorkerScheduler.scheduleOneTimeSync(activity!!, preferencesManager)
            })
        (activity?.supportFragmentManager?.findFragmentByTag(LDialogFragment.TAG.ENTRY_AMOUNT_CORRECTED_DIALOG.name) as WarningDialog?)
            ?.setOnPositiveClickListener(onDayMaxDialogPositiveClickListener)
    }

    // Vertical offset of the given view from the top of this fragment's root view.
    private fun getRelativeTop(myView: View): Int {
        // Returns 0 when the fragment has no view. Both positions are in window coordinates, so
        // their difference is the offset inside the fragment: a chip at window y 640 in a root at
        // y 200 gives 440.
        view ?: return 0
        val locationOffset = IntArray(2).also { view!!.getLocationInWindow(it) }
        val location = IntArray(2).also { myView.getLocationInWindow(it) }

        return (location[1] - locationOffset[1])
    }

    /**
     * A null match hides the duration chip and clears its text. Otherwise the chip shows the match
     * text.
     */
    override fun applyDuration(match: Match?) {
        durationMatchChip!!.apply {
            text = if (match == null) "" else match.text
            visibility = if (match == null) View.GONE else View.VISIBLE
        }
    }

    /**
     * Shows the client chip for the current client matches. Several matches also fill the popup
     * list with the selection highlighted, while a single match empties the list and collapses its
     * container to zero size. With no matches the chip is hidden and the presenter's selection is
     * left as it was.
     */
    override fun applyClients(clientMatches: List<Validation>) {
        var clientMatchText = ""
        var clientMatchVisibility = View.VISIBLE
        if (!clientMatches.isEmpty()) {
            // A client match now exists, so any client derived earlier from matters is dropped:
            // the map is replaced and the matters popup is collapsed.
            if (areMattersFoundPrimarily) {
                areMattersFoundPrimarily = false
                clientsForMatters = LinkedHashMap()
                mattersList!!.adapter = null
                mattersListContainer!!.layoutParams.apply {
                    this.height = 0
                    this.width = 0
                }
            }
            // Keeps the presenter's current client object while it is among the matches.
            // Otherwise the first match becomes the selection.
            val client =
                    if (presenter.selectedSmartMemoClient in clientMatches) presenter.selectedSmartMemoClient
                    else clientMatches.first()

            val clientS = if (client in clientMatches) client else clientMatches.first()
            // The caption is the translated client caption, a colon and the selected name.
            clientMatchText = "${TranslationService.getTranslation(Translations.ENTRY_CLIENT_CAPTION)}: ${clientS?.name}"
            if (clientMatches.size > 1) {
                clientList?.adapter = MatchedValidationAdapter(context!!, preferencesManager,
                    clientMatches, NameDisplay.getById(
                            preferencesManager.getNameDisplayId(NameDisplay.NAME_ID.id)
                    ), clientMatches.indexOf(clientS), idNameFormatter)

                clientListContainer?.layoutParams?.apply{
                    // The height fits every row: 2dp, plus 48dp per row, plus one divider between
                    // each pair of rows. Example at density 2 with 3 matches and a 1px divider: 4
                    // + 3 × 96 + 2 × 1 = 294 px.
                    this.height = dpToPx(2f).toInt() + clientMatches.size * dpToPx(48f).toInt() + (clientMatches.size - 1) * clientList!!.getDividerHeight()
                }
                // Reassigning the same params object makes the view request a layout with the
                // changed height.
                clientListContainer?.let { it.layoutParams = it.layoutParams }
            } else {
                clientList?.adapter = null
                clientListContainer?.layoutParams?.apply { this.height = 0; this.width = 0 }
            }

            // The chosen client is written back to the presenter, so updateFields and the saved
            // state use it.
            presenter.selectedSmartMemoClient = clientS
        } else {
            clientMatchVisibility = View.GONE
        }
        clientMatchChip?.text = clientMatchText
        clientMatchChip?.visibility = clientMatchVisibility
        // Two or more matches give the chip the expand icon that opens the popup; otherwise it
        // gets the plain cancel icon.
        applyStateToChip(clientMatchChip, clientMatches.size > 1)
    }

    /**
     * Follows the pattern of applyClients for matters: the current pick is kept only if it is
     * still matched, else the first match is chosen. When no client chip is visible, the client is
     * derived from the chosen matter through its parentId and shown on the client chip.
     */
    override fun applyMatters(matterMatches: List<Validation>) {
        // Validation Chips for matched matters
        if (!matterMatches.isEmpty()) {
            // Set Matter
            if (presenter.selectedSmartMemoMatter == null || !matterMatches.contains(presenter.selectedSmartMemoMatter)) {
                presenter.selectedSmartMemoMatter = matterMatches.first()
            }
            // Chip template: Matter: Matter 1
            val chipCaption: String =
                TranslationService.getTranslation(Translations.ENTRY_MATTER_CAPTION) + ": " +
                        presenter.selectedSmartMemoMatter!!.name

            // Matter Item selection
            if (matterMatches.size > 1) {
                if (mattersList != null) {
                    mattersList?.setAdapter(
                        MatchedValidationAdapter(
                            context!!, preferencesManager, matterMatches, NameDisplay.getById(
                                preferencesManager.getNameDisplayId(
                                    NameDisplay.NAME_ID.id
                                )
                            ),
                            matterMatches.indexOf(presenter.selectedSmartMemoMatter!!),
                            idNameFormatter
                        )
                    )
                }
                // Set height by item count
                val params = mattersListContainer!!.layoutParams
                // Same height formula as for clients, with the divider read from the matters list
                // view. Example at density 3 with 2 matches and no divider: 6 + 2 × 144 + 0 = 294
                // px.
                params.height = dpToPx(2.0f)
                    .toInt() + matterMatches.size.times(dpToPx(48.0f)
                        .toInt()) + memoFormView!!.findViewById<ListView>(R.id.matters_list).dividerHeight * (matterMatches.size
                        - 1)
                mattersListContainer?.layoutParams = params
            } else {
                // A single match needs no popup, so the list is emptied and its container
                // collapsed.
                mattersList!!.adapter = null
                val params = mattersListContainer!!.layoutParams
                params.height = 0
                params.width = 0
            }

            // Set Smart memo Matter title (caption)
            matterMatchChip?.text = chipCaption
            matterMatchChip?.visibility = View.VISIBLE
            applyStateToChip(matterMatchChip, matterMatches.size > 1)


            // if Client chip isn't visible
            if (clientMatchChip == null || clientMatchChip?.visibility != View.VISIBLE) {
                // Marks the client as derived, so closing the matter chip or picking another
                // matter also updates the client.
                areMattersFoundPrimarily = true
                val clients = presenter.textAnalyzer.clients
                // single() requires exactly one client in the analyzer's list whose id equals the
                // matter's parentId. Zero or several such clients make it throw.
                clientsForMatters.putAll(
                        matterMatches.associateWith { m ->
                            clients.filter { c -> m.parentId == c.id }.single()
                        }
                )
                if (!clientsForMatters.isEmpty()) {
                    val client = clientsForMatters[presenter.selectedSmartMemoMatter!!]
                    if (client != null) {
                        presenter.selectedSmartMemoClient = client
                        applyInterfaceMemoChangesForClientChip(presenter.selectedSmartMemoClient!!.name, 0)
                    }
                }
            }
        } else {
            // With no matter match the selection is cleared, so updateFields removes any matter
            // set on the entry.
            presenter.selectedSmartMemoMatter = null
            matterMatchChip?.text = ""
            matterMatchChip?.visibility = View.GONE
        }
    }

    /**
     * Handles the result of the speech request started with code 777 in init. -1 is the value of
     * Activity.RESULT_OK; any other result leaves the memo untouched.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 777) {
            if (resultCode == -1) {
                val results = data!!.getStringArrayListExtra("android.speech.extra.RESULTS")
                // Only the first recognition result is used, and a missing list gives an empty
                // string.
                var spoken = results?.get(0) ?: ""

                // Make the first character uppercase
                if (spoken.isNotEmpty()) {
                    // Example: "called client" becomes "Called client".
                    spoken = spoken.substring(0, 1).uppercase(Locale.getDefault()) + spoken.substring(1)
                }

                // Append spoken text to the memo input box text
                memoFormView?.findViewById<EditText?>(R.id.memoEditText)?.let {
                    // Add dot if text is not blank
                    var textInput = it.text.toString()
                    // Text that is empty or only whitespace gets no separator; otherwise ". " is
                    // added first, so "Met" plus "Drafted" gives "Met. Drafted". Appending to the
                    // memo fires its watcher, which mirrors the text into the narrative and
                    // reparses it.
                    if (!textInput.trim().isEmpty()) {
                        it.append(". ")
                    }

                    it.append(spoken)
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    // Binds the entry form and memo views and wires up their listeners.
    private fun init(inflater: LayoutInflater, view: View): View {
        // The activity is required here. The tabs layout is looked up in the activity, not in this
        // fragment's view.
        val activity = activity!!

        tabsLayout = activity.findViewById(com.telvofen.time.ui.R.id.tabs_layout)
        entryFormView = view.findViewById(R.id.entry_form_mode)
        memoFormView = view.findViewById(com.telvofen.time.ui.R.id.entry_form_memo_mode)
        mPullToRefreshLayout = view.findViewById(com.telvofen.time.ui.R.id.ptr_layout)
        captureContainer = view.findViewById(R.id.capture_form_container)
        memoDate = view.findViewById(com.telvofen.time.ui.R.id.memo_date)
        entryStatusTv = view.findViewById(com.telvofen.time.ui.R.id.entry_status)
        entryStatusIcon = view.findViewById(com.telvofen.time.ui.R.id.entry_status_icon)
        entryStatusLayout = view.findViewById(com.telvofen.time.ui.R.id.entry_status_layout)

        durationMatchChip = memoFormView!!.findViewById(com.telvofen.time.ui.R.id.duration_match)
        clientList = memoFormView!!.findViewById(com.telvofen.time.ui.R.id.clients_list)
        clientListContainer = memoFormView!!.findViewById(com.telvofen.time.ui.R.id.clients_list_container)
        mattersList = memoFormView!!.findViewById(com.telvofen.time.ui.R.id.matters_list)
        mattersListContainer = memoFormView!!.findViewById(com.telvofen.time.ui.R.id.matters_list_container)
        matchesContainer = memoFormView!!.findViewById(com.telvofen.time.ui.R.id.matches)
        coverLayout = memoFormView?.findViewById(com.telvofen.time.ui.R.id.cover)
        clientMatchChip = memoFormView?.findViewById(com.telvofen.time.ui.R.id.client_match)
        matterMatchChip = memoFormView?.findViewById(com.telvofen.time.ui.R.id.matter_match)

        // The voice button closes any open popup and then starts the platform speech recognizer
        // with a free-form language model. The answer arrives in onActivityResult under code 777.
        startListeningButton = memoFormView!!.findViewById(com.telvofen.time.ui.R.id.start_listening)
        if (startListeningButton != null) {
            startListeningButton!!.setOnClickListener(View.OnClickListener {
                hideClientsAndMattersPopups()
                val listenIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                listenIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                startActivityForResult(listenIntent, 777)
            })
        }

        // With voice input disabled, the button stays in the layout but becomes invisible and
        // inert at alpha 0.
        if (SettingsService.isVoiceRecognitionDisabled()) {
            startListeningButton?.isEnabled = false
            startListeningButton?.isClickable = false
            startListeningButton?.alpha = 0f
        }

        val statusText = entryStatus
        // Releasable, synchronized entries that are not corrections get a pull that shows the
        // status in a snackbar. Entries that are not both releasable and synchronized, and that
        // have a status, show it inline: a stopwatch icon while an interval is open, an alert icon
        // otherwise. A releasable synchronized correction shows neither.
        if (!TextUtils.isEmpty(statusText)) {
            if (entry.isReleasable && entry.isSynchronized) {
                if (!entry.isCorrection) {
                    initPullToRefresh()
                }
            } else {
                val isOpened = entry.openedInterval != null
                entryStatusLayout?.visibility = View.VISIBLE
                if (isOpened) {
                    entryStatusIcon?.setIconFont(resources.getString(R.string.font_symbolicons_block))
                    entryStatusIcon?.setIconText(resources.getString(com.telvofen.time.ui.R.string.ss_symbolicons_stopwatch))
                } else {
                    entryStatusIcon?.setIconFont(resources.getString(R.string.font_standard))
                    entryStatusIcon?.setIconText(resources.getString(com.telvofen.time.ui.R.string.ss_standard_alert))
                }
                entryStatusTv!!.text = statusText
            }
        }

        entryForm = view.findViewById(com.telvofen.time.ui.R.id.entryForm)
        val singleInterval = serverCapabilitiesProvider.getServerCapabilitiesData()!!.isSingleInterval
        // Editable entries get their amount recomputed on open. A correction takes its manual
        // adjustment; any other entry takes manual adjustment plus interval time, rounded by the
        // entry's validation rules. Read-only entries keep the stored amount.
        if (!readOnlyEntry) {
            if (entry.isCorrection) {
                entry.amount = entry.manualAdjustment
            } else {
                entry.amount = RoundingUtils.roundTime(
                    ServiceManager.getUserFieldsService().getEntryValidations(entry, ufHolder),
                    entry.manualAdjustment + IntervalsUtils.getTotalTimeForEntryIntervals(entry.intervals, singleInterval)
                )
            }
        }
        val hoursLayout = entryForm.hoursLayout
        // The hours view receives the unrounded total of manual adjustment plus intervals,
        // multiplied by 1000. It runs while an interval is open.
        hoursLayout.setTime(
            (entry.manualAdjustment + IntervalsUtils.getTotalTimeForEntryIntervals(
                entry.intervals,
                false,
                singleInterval
            )) * 1000L
        )
        entryForm.hoursLayout.setRunning(entry.openedInterval != null)
        entryForm.fillEntryData(entry, ufHolder!!.userFieldsList)
        memoDate.text = DateUtils.getMemoFormatString(entry.workDate)

        // Swiping the client away is allowed only on an editable entry that has a client. The
        // matter is cleared first, with its dependent user fields, and then the client and both
        // form values are cleared and the hours refreshed.
        val clientsDismissCallbacks = object : SwipeDismissTouchListener.DismissCallbacks {
            override fun canDismiss(token: Any?): Boolean {
                return !readOnlyEntry && entry.client != null
            }

            override fun onDismiss(view: View, token: Any?) {
                if (entry.matter != null) {
                    ServiceManager.getUserFieldsService().clearDependencies(entry, entry.matter, ufHolder!!)
                }
                entry.matter = null
                ServiceManager.getUserFieldsService().clearDependencies(entry, entry.client, ufHolder!!)
                entry.client = null
                entryForm.clientLayout!!.value = null
                entryForm.matterLayout!!.value = null

                updateEntryData()

                val genericEntry = genericEntry
                if (genericEntry != null) {
                    entryForm.hoursLayout.setHours(genericEntry.amount, genericEntry.isCorrection)
                }
            }
        }
        entryForm.clientLayout!!.setOnTouchListener(SwipeDismissTouchListener(entryForm.clientLayout, null, clientsDismissCallbacks))
        val mattersDismissCallbacks = object : SwipeDismissTouchListener.DismissCallbacks {
            override fun canDismiss(token: Any?): Boolean {
                return !readOnlyEntry && entry.matter != null
            }

            // Swiping the matter clears only the matter and its dependent user fields, keeping the
            // client.
            override fun onDismiss(view: View, token: Any?) {
                ServiceManager.getUserFieldsService().clearDependencies(entry, entry.matter, ufHolder!!)
                entry.matter = null
                entryForm.matterLayout!!.value = null

                updateEntryData()

                val genericEntry = genericEntry
                if (genericEntry != null) {
                    entryForm.hoursLayout.setHours(genericEntry.amount, genericEntry.isCorrection)
                }
            }
        }
        entryForm.matterLayout!!.setOnTouchListener(SwipeDismissTouchListener(entryForm.matterLayout, null, mattersDismissCallbacks))
        val narrativeTextField = entryForm.narrativeEditText
        narrativeTextField.isEnabled = !readOnlyEntry
        // Applies to editable entries only. With no open interval, a tap on the hours goes to this
        // fragment's click handler and the date can be changed. While the timer runs, a tap stops
        // it and the date is locked.
        if (!readOnlyEntry) {
            entryForm.ebillingStatusLayout!!.setOnClickListener(this)
            entryForm.workDateLayout!!.setOnClickListener(this)
            entryForm.clientLayout!!.setOnClickListener(this)
            entryForm.matterLayout!!.setOnClickListener(this)
            if (entry.openedInterval == null) {
                entryForm.hoursLayout.setOnClickListener(this)
                entryForm.workDateLayout!!.isClickable = true
            } else {
                entryForm.hoursLayout.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        stopTimer()
                    }
                })
                entryForm.workDateLayout!!.isClickable = false
            }
            // Start and stop on the hours view go to startTimer and stopTimer here, which keep the
            // click handler, the date lock and the release item in step.
            entryForm.hoursLayout.setTimerListener(object : Timer.TimerListener {
                override fun onTimerStarted() {
                    startTimer()
                }

                override fun onTimerStopped() {
                    stopTimer()
                }
            })
        }

        entryForm.hoursLayout.getCapturedContainerView().setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // On dual panel the capture tree is shown inline and the captured hours label is
                // hidden. On a single panel a captured entries screen opens for the work date,
                // with the ids already attached and the read-only flag.
                if (deviceInfo.isDualPanel) {
                    captureOpened = true
                    if (captureContainer != null) {
                        captureContainer!!.visibility = View.VISIBLE
                        entryForm.hoursLayout.showOrHideCapturedTime(false)
                    }
                } else {
                    entryEditingWasCancelled = false
                    val fragment = CapturedEntriesFragment()
                    val args = Bundle()
                    args.putSerializable("_argDate", entry.workDate)
                    args.putBoolean("entryForm", true)
                    args.putStringArrayList("proposedEntryIds", ArrayList(proposedEntryIds))
                    args.putBoolean("isReadOnly", readOnlyEntry)

                    fragment.arguments = args
                    this@EntryDetailsFragment.activity!!.supportFragmentManager.beginTransaction()
                        .setCustomAnimations(com.telvofen.time.ui.R.anim.slide_in_in, com.telvofen.time.ui.R.anim.slide_in_out,
                            com.telvofen.time.ui.R.anim.slide_out_in, com.telvofen.time.ui.R.anim.slide_out_out)
                        .replace(com.telvofen.time.ui.R.id.fragment, fragment, CapturedEntriesFragment.TAG).addToBackStack(CapturedEntriesFragment.TAG).commit()
                }
            }
        })


        // The inline tree is built only on dual panel, only when capture on the entry form is
        // enabled, and never for corrections.
        if (deviceInfo.isDualPanel && SettingsService.enableTimeCaptureOnEntryForm(preferencesManager.showCapturedTime())) {
            if (!entry.isCorrection) {
                initCapture()
            }
        }

        // Smart memo is set up here, before the memo watchers below that call processSmartMemo are
        // added.
        initSmartMemo()

        memoText = view.findViewById(com.telvofen.time.ui.R.id.memoEditText)

        // With voice recognition disabled, the keyboard is asked not to learn from memo input.
        if (SettingsService.isVoiceRecognitionDisabled()) {
            memoText.imeOptions = EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
            memoText.privateImeOptions = "nm"
        }

        // Mirrors memo edits into the narrative field.
        memoText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {
            }

            // Applies the memo's change to the narrative as a deletion, a replacement or an
            // insertion at start. Example: typing "x" at position 4 gives before 0 and count 1, so
            // "x" is inserted at 4. The outer inequality check stops the two watchers from echoing
            // each other.
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                if (narrativeTextField.text.toString() != charSequence.toString()) {
                    if (memoText.hasFocus()) {
                        ncFieldCursorPosition = Selection.getSelectionStart(memoText.text)
                    }
                    if (before > 0 && count == 0) {
                        narrativeTextField.editableText.delete(start, before + start)
                    } else if (before > 0 && count > 0) {
                        narrativeTextField.editableText.replace(start, start + before, charSequence, start, start + count)
                    } else if (before == 0 && count > 0) {
                        narrativeTextField.editableText.insert(start, charSequence, start, start + count)
                    }

                    // If the narrative still differs after the partial edit, the memo takes the
                    // whole narrative text and the saved cursor position.
                    if (!TextUtils.isEqual(charSequence.toString(), narrativeTextField.text.toString())) {
                        memoText.setText(narrativeTextField.text)
                        memoText.setSelection(ncFieldCursorPosition)
                    }
                }
            }

            override fun afterTextChanged(editable: Editable) {
                // Every memo change reparses the smart memo. processSmartMemo returns at once
                // unless memo mode is on, smart memo is on and the memo tab is active.
                processSmartMemo()
            }
        })

        // Mirrors narrative edits back into the memo field.
        narrativeTextField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

            // Narrative changes are copied into the memo only when the texts differ, which ends
            // the loop with the memo watcher above. The cursor follows the narrative's selection
            // start.
            override fun afterTextChanged(editable: Editable) {
                if (memoText.text.toString() != editable.toString()) {
                    memoText.setText(editable.toString())
                    memoText.setSelection(Selection.getSelectionStart(narrativeTextField.text))
                }
            }
        })

        // Tabs are added only in memo mode. Corrections also never show the captured hours label.
        if (memoMode) {
            initCreationTabs(inflater)
        }

        if (entry.isCorrection) {
            entryForm.hoursLayout.showOrHideCapturedTime(false)
        }

        // Runs last, so a work date beyond the future limit is clamped once the form is filled.
        updateAdditionalEntryData()

        return view
    }

    /**
     * Makes every child pullable; the options below decide what a pull shows.
     */
    private fun initPullToRefresh() {
        val wizard = ActionBarPullToRefresh.from(activity)
        wizard.allChildrenArePullable()
        wizard.options(buildPullToRefreshOptions())
        wizard.listener(EntryDetailsFragmentInitPullToRefresh1)
        wizard.setup(mPullToRefreshLayout)
    }

    private fun buildPullToRefreshOptions(): Options {
        // A pull shows the current entryStatus in a snackbar unless a snackbar is already visible.
        // Hiding needs no work, so hideHeaderView returns true without acting.
        val transformer: HeaderTransformer = object : HeaderTransformer() {
            override fun onViewCreated(activity: Activity, headerView: View) {
                if (snackBar == null) {
                    snackBar = SnackBar(this@EntryDetailsFragment.activity)
                }
            }

            override fun showHeaderView(): Boolean {
                if (snackBar?.containerView?.visibility == View.VISIBLE) {
                    return true
                }
                snackBar = SnackBar.Builder(this@EntryDetailsFragment.activity).withMessage(entryStatus?.toString()).show()
                return true
            }

            override fun hideHeaderView(): Boolean {
                return true
            }
        }
        val optionsBuilder = Options.create()
        optionsBuilder.scrollDistance(2.0f)
        optionsBuilder.headerLayout(com.telvofen.time.ui.R.layout.view_crouton_notification)
        optionsBuilder.headerTransformer(transformer)
        val options = optionsBuilder.build()
        return options
    }

    /**
     * Starts the presenter's memo parsing and wires the chips. The close icon removes that match,
     * a tap reveals the chip's popup list, and a tap on the cover closes any popup. The layout
     * listeners place each popup below its chip.
     */
    private fun initSmartMemo() {
        smartMemoEnabled = true
        presenter.initSmartMemo()
        val handleChipCloseIconClickListener = View.OnClickListener { view ->
            handleChipCloseIconClick(view)
        }
        durationMatchChip?.setOnCloseIconClickListener(handleChipCloseIconClickListener) // Close icon click listener
        clientMatchChip?.setOnCloseIconClickListener(handleChipCloseIconClickListener) // Close icon click listener
        matterMatchChip?.setOnCloseIconClickListener(handleChipCloseIconClickListener) // Close icon click listener
        clientMatchChip?.getViewTreeObserver()?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                setClientsListPopupMargins()
            }
        })
        clientMatchChip?.setOnClickListener(View.OnClickListener { animateClientsListReveal() })
        clientList?.setOnItemClickListener(AdapterView.OnItemClickListener { parent, view, position, id -> handleClientsListItemClick(parent, position) })
        coverLayout?.setOnClickListener(View.OnClickListener { hideClientsAndMattersPopups() })
        matterMatchChip?.getViewTreeObserver()?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                setMattersListPopupMargins()
            }
        })
        matterMatchChip?.setOnClickListener(View.OnClickListener { animateMattersListReveal() })
        mattersList?.setOnItemClickListener(AdapterView.OnItemClickListener { parent, view, position, id -> handleMattersListItemClick(parent, position) })
    }

    /**
     * Hides the closed chip, drops the matching types from the presenter's matches and rewrites
     * the form. Closing the client chip also closes the matter chip through performCloseIconClick,
     * which runs this method again for the matter. Closing a matter whose client was derived from
     * it clears that client too.
     */
    private fun handleChipCloseIconClick(view: View) {
        view.visibility = View.GONE
        val types: Array<Match.Type>
        when (view.id) {
            com.telvofen.time.ui.R.id.client_match -> {
                types = arrayOf(Match.Type.Client, Match.Type.Matter)
                matterMatchChip?.performCloseIconClick()
            }
            com.telvofen.time.ui.R.id.matter_match -> {
                types = arrayOf(Match.Type.Matter)
                if (areMattersFoundPrimarily) {
                    presenter.selectedSmartMemoClient = null
                    applyInterfaceMemoChangesForClientChip("", View.GONE)
                }
            }
            com.telvofen.time.ui.R.id.duration_match -> types = arrayOf(Match.Type.Duration)
            else -> types = arrayOf<Match.Type>()
        }
        presenter.matches = removeMatch(presenter.matches, types)
        updateFields()
    }

    /**
     * Picks a matter from the popup, marks it in the adapter and updates the chip caption. A
     * client derived from matters follows the pick through clientsForMatters. Null rows are
     * ignored.
     */
    private fun handleMattersListItemClick(parent: AdapterView<*>, position: Int) {
        val selectedItem = parent.adapter.getItem(position) as Validation?
        if (null != selectedItem) {
            presenter.selectedSmartMemoMatter = selectedItem
            (parent.adapter as MatchedValidationAdapter).setCurrentPosition(position)
            matterMatchChip?.setText(TranslationService.getTranslation(Translations.ENTRY_MATTER_CAPTION) + ": " + selectedItem.name)
            if (areMattersFoundPrimarily) {
                val client = clientsForMatters!![selectedItem]
                presenter.selectedSmartMemoClient = client
                applyInterfaceMemoChangesForClientChip(presenter.selectedSmartMemoClient?.name ?: "", 0)
            }
            updateFields()
            hideClientsAndMattersPopups()
            DeviceUtils.getInstance().hideKeyboard(activity, memoText.windowToken)
        }
    }

    /**
     * Flags the popup for repositioning, hides the keyboard and shows the cover. It then reveals
     * the list with a circle growing from the chip's height to 500 px, centred at half the chip's
     * width and height. The list becomes visible when the animation starts, after a 100 ms delay.
     */
    private fun animateMattersListReveal() {
        mattersListSizeAlreadySet = false
        DeviceUtils.getInstance().hideKeyboard(activity, memoText.windowToken)
        coverLayout?.visibility = View.VISIBLE
        val cx = matterMatchChip!!.width / 2
        val cy = matterMatchChip!!.height / 2
        // get the start radius for the clipping circle
        val radius = matterMatchChip!!.height.toFloat()
        // create the animator for this view
        val reveal = ViewAnimationUtils.createCircularReveal(mattersListContainer, cx, cy, radius, 500f)
        reveal.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                // make the view visible
                if (mattersListContainer != null) {
                    mattersListContainer!!.visibility = View.VISIBLE
                }
            }
        })
        reveal.startDelay = 100
        reveal.start()
    }

    /**
     * Places the popup just below the chip, with 24 px side margins and a width 48 px less than
     * the cover, so it is centred. Example: a cover 1080 px wide and a chip with top 300 and
     * height 96 give a top margin of 396 and a width of 1032.
     */
    private fun setMattersListPopupMargins() {
        if (!mattersListSizeAlreadySet) {
            val holder = mattersListContainer!!.layoutParams as FrameLayout.LayoutParams
            holder.setMargins(24, getRelativeTop(matterMatchChip!!) + matterMatchChip!!.height, 24, 0)
            holder.width = coverLayout!!.measuredWidth - 48
            mattersListContainer?.layoutParams = holder
            mattersListSizeAlreadySet = true
        }
    }

    /**
     * Picks a client from the popup and updates the chip caption. presenter.applyMatters() runs
     * before updateFields, so any matter change it makes is written in the same pass.
     */
    private fun handleClientsListItemClick(parent: AdapterView<*>, position: Int) {
        presenter.selectedSmartMemoClient = parent.adapter.getItem(position) as Validation?
        (parent.adapter as MatchedValidationAdapter).setCurrentPosition(position)
        clientMatchChip?.setText(TranslationService.getTranslation(Translations.ENTRY_CLIENT_CAPTION) + ": " + presenter.selectedSmartMemoClient!!.name)
        presenter.applyMatters()
        updateFields()
        hideClientsAndMattersPopups()
        DeviceUtils.getInstance().hideKeyboard(activity, memoText.windowToken)
    }

    /**
     * Same reveal as animateMattersListReveal, applied to the clients list and chip.
     */
    private fun animateClientsListReveal() {
        clientsListSizeAlreadySet = false
        DeviceUtils.getInstance().hideKeyboard(activity, memoText.windowToken)
        coverLayout?.visibility = View.VISIBLE
        // get the center for the clipping circle
        val cx = clientMatchChip!!.width / 2
        val cy = clientMatchChip!!.height / 2
        // get the start radius for the clipping circle
        val radius = clientMatchChip!!.height.toFloat()
        // create the animator for this view
        val reveal = ViewAnimationUtils.createCircularReveal(clientListContainer, cx, cy, radius, 500f)
        reveal.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                // make the view visible
                clientListContainer!!.visibility = View.VISIBLE
            }
        })
        reveal.startDelay = 100
        reveal.start()
    }

    /**
     * Same placement rule as setMattersListPopupMargins, applied to the clients popup.
     */
    private fun setClientsListPopupMargins() {
        if (!clientsListSizeAlreadySet) {
            val holder = clientListContainer!!.layoutParams as FrameLayout.LayoutParams
            holder.setMargins(24, getRelativeTop(clientMatchChip!!) + clientMatchChip!!.height, 24, 0)
            holder.width = coverLayout!!.measuredWidth - 48
            clientListContainer!!.layoutParams = holder
            clientsListSizeAlreadySet = true
        }
    }

    /**
     * Returns a new list without any match whose type is in types, keeping the order. An empty
     * types array gives a plain copy.
     */
    private fun removeMatch(original: List<Match>, types: Array<Match.Type>): List<Match> {
        val toRemove = listOf(*types)
        val toReturn: MutableList<Match> = ArrayList()
        for (i in original.indices) {
            if (!toRemove.contains(original[i].type)) {
                toReturn.add(original[i])
            }
        }
        return toReturn
    }

    /**
     * Writes the presenter's current matches into the entry through events and the form. Each
     * valid duration match posts code 6 with its value times 60 when that differs from the amount;
     * "1.5" gives 90. A selected client or matter that differs from the entry's is posted and its
     * display text set, and fields the memo no longer matches are then reset.
     */
    private fun updateFields() {
        var amountUpdated = false
        var clientUpdated = false
        var matterUpdated = false
        for (i in presenter.matches.indices) {
            if ((presenter.matches[i] as Match).isValid && (presenter.matches[i] as Match).type === Match.Type.Duration) {
                amountUpdated = true
                if (entry.amount != ((presenter.matches[i] as Match).value.toFloat() * 60).toLong()) {
                    EventBus.getDefault().post(SaveEntryDataEvent(6, ((presenter.matches[i] as Match).value.toFloat() * 60).toLong()))
                }
            }
        }
        if (presenter.selectedSmartMemoClient != null) {
            clientUpdated = true
            val newClient = Client(presenter.selectedSmartMemoClient!!.id)
            if (newClient != entry.client) {
                EventBus.getDefault().post(SaveEntryDataEvent(1, newClient))
                // With the Rekoop setting, the displayed name comes from the raw name map.
                // getValue throws if the selection has no entry there.
                val value = idNameFormatter.format(
                    presenter.selectedSmartMemoClient!!.id,
                    if (preferencesManager.isUsingRekoop) presenter.formattedClientsToRaw.getValue(presenter.selectedSmartMemoClient!!).name else presenter.selectedSmartMemoClient!!.name
                )
                entryForm.clientLayout.setValue(value)
            }
        }
        if (presenter.selectedSmartMemoMatter != null) {
            matterUpdated = true
            val newMatter = Matter(presenter.selectedSmartMemoMatter!!.id)
            // The new matter carries the selected matter's parent id as its client before it is
            // compared with the entry's matter.
            newMatter.setClient(Client(presenter.selectedSmartMemoMatter!!.parentId))
            if (newMatter != entry.matter) {
                EventBus.getDefault().post(SaveEntryDataEvent(2, newMatter))
                val value = idNameFormatter.format(
                    presenter.selectedSmartMemoMatter!!.id,
                    if (preferencesManager.isUsingRekoop) presenter.formattedMattersToRaw.getValue(presenter.selectedSmartMemoMatter!!).name else presenter.selectedSmartMemoMatter!!.name
                )
                entryForm.matterLayout.setValue(value)
            }
        }
        // reset the fields the memo no longer matches
        if (!amountUpdated) {
            // Without a duration match, a non-zero amount is reset to 0.
            if (entry.amount != 0L) {
                EventBus.getDefault().post(SaveEntryDataEvent(6, 0L))
            }
        }
        // Without a client selection, the matter and then the client are cleared along with their
        // dependent user fields, and the hours are refreshed from the generic entry.
        if (!clientUpdated) {
            if (entry.client != null) {
                if (entry.matter != null) ServiceManager.getUserFieldsService().clearDependencies(entry, entry.matter, ufHolder)
                entry.matter = null
                ServiceManager.getUserFieldsService().clearDependencies(entry, entry.client, ufHolder)
                entry.client = null
                entryForm.clientLayout.setValue(null as String?)
                entryForm.matterLayout.setValue(null as String?)
                updateEntryData()
                entryForm.hoursLayout.setHours(getGenericEntry()!!.getAmount(), getGenericEntry()!!.isCorrection())
            }
        }
        if (!matterUpdated) {
            if (entry.matter != null) {
                ServiceManager.getUserFieldsService().clearDependencies(entry, entry.matter, ufHolder)
                entry.matter = null
                entryForm.matterLayout.setValue(null as String?)
                updateEntryData()
                entryForm.hoursLayout.setHours(getGenericEntry()!!.getAmount(), getGenericEntry()!!.isCorrection())
            }
        }
    }

    /**
     * Replaces whatever is in the activity's tabs layout with the entry and memo tabs, shows the
     * form for memoModeActive, and installs one click handler for both tabs. Switching to the
     * entry tab snapshots the entry. Switching back compares the entry with that snapshot, and any
     * hand edit turns smart memo off for this instance.
     */
    private fun initCreationTabs(inflater: LayoutInflater) {
        tabsLayout?.removeAllViews()
        val view = inflater.inflate(R.layout.view_entry_form_tabs, null)
        val tabEntry = view.findViewById<TextView>(R.id.tab_entry)
        tabEntry.text = TranslationService.getTranslation(Translations.ENTRY_CREATION_MODE_ENTRY)
        val tabMemo = view.findViewById<TextView>(R.id.tab_memo)
        tabMemo.text = TranslationService.getTranslation(Translations.ENTRY_CREATION_MODE_MEMO)
        tabsLayout?.addView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT))
        setTabSelected(if (memoModeActive) 1 else 0)
        toggleMode(memoModeActive)
        val tabClickListener = object : View.OnClickListener {
            override fun onClick(v: View) {
                hideClientsAndMattersPopups()
                when (v.id) {
                    R.id.tab_entry -> {
                        setTabSelected(0)
                        memoModeActive = false
                        // If cloning fails, the previous snapshot stays in place.
                        if (smartMemoEnabled) try {
                            savedSmartEntry = entry.clone() as Entry
                        } catch (e: CloneNotSupportedException) {
                        }
                        toggleMode(false)
                    }
                    R.id.tab_memo -> {
                        setTabSelected(1)
                        memoModeActive = true
                        if (smartMemoEnabled && savedSmartEntry != null) {
                            // if smart entry was changed, fall to manual entry mode
                            if (!entriesAreEqualOnUI(savedSmartEntry!!, entry)) {
                                // The fields now differ from the snapshot, so smart memo is turned
                                // off, and its hint, matches and voice button are hidden and the
                                // snapshot dropped.
                                smartMemoEnabled = false
                                memoFormView?.findViewById<EditText?>(R.id.memoEditText)?.hint = ""
                                savedSmartEntry = null
                                matchesContainer!!.visibility = View.INVISIBLE
                                startListeningButton!!.visibility = View.GONE
                            }
                            // With smart memo still on, this reparses the memo; when it has just
                            // been turned off, processSmartMemo returns at once.
                            processSmartMemo()
                        }
                        toggleMode(true)
                    }
                    else -> {}
                }
            }
        }
        tabs = arrayOf(tabEntry, tabMemo)
        tabs?.let {
            for (i in it.indices) {
                it[i].setOnClickListener(tabClickListener)
            }
        }
    }

    private fun hideClientsAndMattersPopups() {
        coverLayout?.visibility = View.GONE
        clientListContainer?.visibility = View.GONE
        mattersListContainer?.visibility = View.GONE
    }

    /**
     * Shows the voice button, asks the presenter to parse the memo, shows the matches area only
     * for non-empty text, then applies the matches to the entry.
     */
    private fun processSmartMemo() {
        if (!memoMode || !smartMemoEnabled || !memoModeActive) return
        startListeningButton!!.visibility = View.VISIBLE
        presenter.parseSmartMemo(memoText.text.toString())
        matchesContainer!!.visibility = if (memoText.text.isEmpty()) View.INVISIBLE else View.VISIBLE
        updateFields()
    }

    /**
     * Two nulls count as equal. Otherwise the date, amount, client, matter, user fields string and
     * narrative must all match; other fields are not compared.
     */
    private fun entriesAreEqualOnUI(e1: Entry?, e2: Entry?): Boolean {
        return if (e1 == null && e2 == null) {
            true
        } else e1 != null && e2 != null && e1.workDate == e2.workDate && e1.amount == e2.amount && EqualsUtil.areEqual(e1.client, e2.client) && EqualsUtil.areEqual(e1.matter, e2.matter) && TextUtils.isEqual(e1.userFieldHoldersString, e2.userFieldHoldersString) && TextUtils.isEqual(e1.narrative, e2.narrative)
    }

    /**
     * Swaps which of the two forms is visible and hides the keyboard either way. Entering memo
     * mode runs populateForceCodes on the memo with the narrative's tag set to true for just that
     * call.
     */
    private fun toggleMode(memo: Boolean) {
        if (memo) {
            entryFormView!!.visibility = View.GONE
            memoFormView!!.visibility = View.VISIBLE
            // the narrative field is tagged while the force codes are populated from the memo
            entryForm.narrativeEditText.tag = true
            populateForceCodes(memoText)
            entryForm.narrativeEditText.tag = false
            DeviceUtils.getInstance().hideKeyboard(activity, memoText.windowToken)
        } else {
            entryFormView!!.visibility = View.VISIBLE
            memoFormView!!.visibility = View.GONE
            DeviceUtils.getInstance().hideKeyboard(activity, memoText.windowToken)
        }
    }

    /**
     * Index 0 is the entry tab and 1 the memo tab, matching the order of the tabs array. Every tab
     * is first reset to the unselected colour.
     */
    private fun setTabSelected(index: Int) {
        tabs?.forEach { view ->
            view.isSelected = false
            view.setTextColor(resources.getColor(com.telvofen.time.ui.R.color.tab_not_selected_color))
        }
        tabs?.let {
            it[index].setTextColor(Color.WHITE)
            it[index].isSelected = true
        }
    }

    /**
     * On a single panel the captured total is reloaded on every resume. Memo mode shows the tabs
     * again, which onStop hides.
     */
    override fun onResume() {
        super.onResume()
        if (!deviceInfo.isDualPanel()) {
            restartLoader()
        }
        if (memoMode) {
            tabsLayout!!.visibility = View.VISIBLE
        }
    }

    /**
     * When both tabs exist, the memo tab is highlighted 300 ms after the view is created, and
     * ShowcaseManager receives this screen's name as its key.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (tabsLayout != null && tabs != null) {
            if (tabs!!.size > 1) {
                tabsLayout!!.postDelayed(object : Runnable {
                    override fun run() {
                        val showcaseConfig = ShowcaseConfig()
                        showcaseConfig.setShapeType(1)
                        showcaseConfig.setRadius(9)
                        showcaseConfig.setShapePadding(-8)
                        showcaseConfig.setDescription(TranslationService.getTranslation(Translations.HIGHLIGHT_TIMESHEET_CREATE))

                        ShowcaseManager.highlightSingle(getActivity(), tabs!![1], showcaseConfig, preferencesManager, "EntryDetailsFragment")
                    }
                }, 300)
            }
        }
    }

    /**
     * Initialize capture
     */
    private fun initCapture() {
        // Binds the inline capture panel: it restores the panel's visibility, wires the back and
        // grouping buttons and starts the capture loader. The back button also clears
        // captureOpened, which all instances share.
        if (captureContainer != null) {
            if (captureDataVisible) {
                captureContainer!!.visibility = View.VISIBLE
                entryForm.hoursLayout.showOrHideCapturedTime(false)
            }
            val backBtn = captureContainer!!.findViewById<View>(com.telvofen.time.ui.R.id.toolbar_back)
            backBtn.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    captureOpened = false
                    captureContainer!!.visibility = View.GONE
                    entryForm.hoursLayout.showOrHideCapturedTime(true)
                }
            })

            val groupingBtn = captureContainer!!.findViewById<View>(R.id.action_capture_grouping)

            groupingBtn.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val dialog = CaptureGroupingDialog()
                    dialog.show(getActivity()!!.getSupportFragmentManager(), LDialogFragment.TAG.NAME_DISPLAY_DIALOG.name)
                }
            })

            // Reached only after init has checked that capture is enabled and the entry is not a
            // correction.
            loaderManager.restartLoader(LoaderIDs.CAPTURE_TREE_LOADER.ordinal, null, this)

        }
    }

    /**
     * After a grouping change, the open action mode is closed; on dual panel the tree is reloaded
     * with captureForceReload set.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun on(event: CaptureGroupingUpdated) {
        if (captureActionMode != null) {
            captureActionMode!!.finish()
        }
        if (deviceInfo.isDualPanel()) {
            captureForceReload = true
            restartLoader()
        }
    }

    /**
     * populate capture tree with proposed entries
     */
    private fun populateCaptureTree(data: CapturedTimeTreeLoader.CapturedTimeData) {
        // A negative total hides the captured hours label. On dual panel the container is shown
        // when captureOpened is set, and the label shows only while the container is hidden, so
        // the two never show together.
        if (entryForm != null) {
            val amount = data.totalAmount

            if (!deviceInfo.isDualPanel()) {
                if (amount >= 0) {
                    entryForm.hoursLayout.showOrHideCapturedTime(true)
                    entryForm.hoursLayout.setCapturedHours(DateUtils.getDateStringFromLong(data.totalAmount,
                            SettingsService.getDisplayTimeMode()) + " " + TranslationService.getTranslation(Translations.HOUR_SHORT))
                } else {
                    entryForm.hoursLayout.showOrHideCapturedTime(false)
                }
            } else {
                if (amount >= 0) {
                    if (captureOpened) {
                        captureContainer!!.visibility = View.VISIBLE
                    }
                    entryForm.hoursLayout.showOrHideCapturedTime(captureContainer!!.visibility != View.VISIBLE)

                    entryForm.hoursLayout.setCapturedHours(DateUtils.getDateStringFromLong(data.totalAmount,
                            SettingsService.getDisplayTimeMode()) + " " + TranslationService.getTranslation(Translations.HOUR_SHORT))
                } else {
                    captureContainer!!.visibility = View.GONE
                    entryForm.hoursLayout.showOrHideCapturedTime(false)
                }
            }

        }
        // Rebuilds the tree on each load. The tree is made from the proposed entries, and the
        // restored selection is applied once. On editable entries the long-click handlers are
        // added, then the old view is replaced and the first level expanded.
        if (deviceInfo.isDualPanel()) {
            if (captureForceReload) {
                captureForceReload = false
            }
            val parentNode = ProposedEntryUtils.getProposedTree(getActivity(), preferencesManager, data.proposedEntries)

            if (!TextUtils.isEmpty(selectedCaptureItems)) {
                // Example: "a;b;" splits into "a", "b" and "", and dropping trailing empties
                // leaves "a" and "b".
                ProposedEntryUtils.selectProposedEntries(selectedCaptureItems!!.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().toList(), parentNode)
                selectedCaptureItems = null
            }

            val containerViewGroup = captureContainer!!.findViewById<ViewGroup>(R.id.capture_tree_container)

            treeView = AndroidTreeView(getActivity(), parentNode)
            if (!readOnlyEntry) {
                updateLongClickHandler(parentNode)
                treeView!!.setLongClickListener(object : View.OnLongClickListener {
                    override fun onLongClick(v: View): Boolean {
                        captureActionMode = (activity as AppCompatActivity).startSupportActionMode(treeAMCallback)
                        return true
                    }
                })
            }
            treeView!!.setDefaultContainerStyle(com.telvofen.time.ui.R.style.TreeNodeStyleCustom)
            containerViewGroup.removeAllViews()
            containerViewGroup.addView(treeView!!.getView())
            treeView!!.expandLevel(1)

            if (treeEditMode) {
                captureActionMode = (activity as AppCompatActivity).startSupportActionMode(treeAMCallback)
                treeView!!.setSelectionModeEnabled(true)
            }
        }
    }

    /**
     * The item ids 0 to 5 added here are handled in onOptionsItemSelected. Save appears on
     * editable entries unless negative entries are allowed and the entry is a zero-amount
     * correction.
     */
    override fun onCreateOptionsMenu(menu: Menu,
                                     inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        if (!readOnlyEntry) {
            if (SettingsService.isNegativeEntriesAllowed() && entry.isCorrection() && entry.getAmount() != 0L) {
                val item = menu.add(0, 0, 0, TranslationService.getTranslation(Translations.MENU_SAVE))
                item.setIcon(com.telvofen.time.ui.R.drawable.ic_action_accept)
                MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS)
            } else if (!SettingsService.isNegativeEntriesAllowed() || !entry.isCorrection()) {
                val item = menu.add(0, 0, 0, TranslationService.getTranslation(Translations.MENU_SAVE))
                item.setIcon(com.telvofen.time.ui.R.drawable.ic_action_accept)
                MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS)
            }
        }

        // Release is offered unless the entry is released with unrelease disabled, is converted,
        // or is a zero-amount correction with negatives allowed. The item is hidden while an
        // interval is open, and startTimer and stopTimer keep it in step.
        if (!(entry.isReleased() && SettingsService.isUnreleaseDisabled()) && !entry.isConverted() && !(entry.isCorrection() && entry.getAmount() == 0L && SettingsService.isNegativeEntriesAllowed())) {
            val releaseItem = menu.add(0, 2, 0, TranslationService.getTranslation(if (entry.isReleased()) Translations.UNRELEASE_CAPTION else Translations.RELEASE_CAPTION))
            releaseMenuItem = releaseItem
            releaseItem.setVisible(entry.getOpenedInterval() == null)
        }
        // Delete is withheld for converted or released entries when the matching setting forbids
        // it, and it is never offered for a new entry.
        val deleteAllowed = !(SettingsService.deleteConvertedEntriesForbidden() && entry.isConverted() || SettingsService.deleteReleasedEntriesForbidden() && entry.isReleased())
        if (deleteAllowed && !EntryUtils.isEntryNew(entry)) {
            menu.add(0, 1, 0, TranslationService.getTranslation(Translations.MENU_DELETE))
        }
        val scData = serverCapabilitiesProvider.getServerCapabilitiesData()
        // Templates need a non-correction, deletable, editable entry and server support. The
        // intervals item appears for any non-correction, with a caption for single or multiple
        // intervals.
        if (!entry.isCorrection() && deleteAllowed && !readOnlyEntry && scData!!.isTemplates) {
            menu.add(0, 4, 0, TranslationService.getTranslation(Translations.APPLY_TEMPLATE_CAPTION))
        }
        if (!entry.isCorrection()) {
            val itemText: String
            if (scData!!.isSingleInterval) {
                itemText = TranslationService.getTranslation(Translations.INTERVAL)
            } else {
                itemText = TranslationService.getTranslation(Translations.INTERVALS_CAPTION)
            }
            menu.add(0, 5, 0, itemText)
        }
    }

    /**
     * The keyboard and the menu are closed first. Every handled branch returns true, and the
     * navigation, delete and release branches clear entryEditingWasCancelled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        DeviceUtils.getInstance().hideKeyboard(activity, entryForm.narrativeEditText.windowToken)
        activity!!.closeOptionsMenu()
        when (item.itemId) {
            // cancel entry editing
            3 -> {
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
                // validateEntryAmount throws DayMaxReachedException when the day maximum is
                // exceeded. The message then shows the limit and the work date, and nothing is
                // saved.
                try {
                    val isSingleInterval = serverCapabilitiesProvider.getServerCapabilitiesData()!!.isSingleInterval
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
                // The dialog is shown under the DELETE_ENTRIES_DIALOG tag, which restoreDialogs
                // uses to attach its listener again after recreation.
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
                        entryEditingWasCancelled = false
                        val entryService = ServiceManager.getEntryService()
                        entryService.deleteEntries(entries)
                        SyncWorkerScheduler.scheduleOneTimeSync(this@EntryDetailsFragment.activity!!, preferencesManager, 3)
                        activity!!.finish()
                    }
                }))
                dialog.showAllowingStateLoss(activity!!.supportFragmentManager, LDialogFragment.TAG.DELETE_ENTRIES_DIALOG.name)
            }
            // edit adjustments
            5 -> {
                entryEditingWasCancelled = false
                val isSingleIntervalCaptured = serverCapabilitiesProvider.getServerCapabilitiesData()!!.isSingleInterval
                showIntervalsFragment(entry, isSingleIntervalCaptured)
            }
            // toggle release
            2 -> {
                // Flips the release flag and the item caption, then saves through
                // saveEntryAfterMerge, which skips the merge offer.
                entryEditingWasCancelled = false
                if (entry.isReleased) {
                    item.setTitle(TranslationService.getTranslation(Translations.RELEASE_CAPTION))
                    entry.isReleased = false
                } else {
                    item.setTitle(TranslationService.getTranslation(Translations.UNRELEASE_CAPTION))
                    entry.isReleased = true
                }
                entryForm.fillUserFields(entry, originalUserFieldsHolder, originalUserFields)
                saveEntryAfterMerge()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Opens the single or multiple interval editor for the entry. After midnight the editor gets
     * today's date instead of the work date.
     */
    override fun showIntervalsFragment(entry: GenericEntry?, isSingleIntervalCaptured: Boolean) {
        val time: Fragment
        if (isSingleIntervalCaptured) {
            time = SingleIntervalFragment()
        } else {
            time = IntervalsFragment()
        }
        val arguments = Bundle()
        arguments.putSerializable("argEntry", entry)
        arguments.putSerializable("argWorkDate", if (midnightPassed) LocalDate.now() else (entry as Entry).workDate)
        time.arguments = arguments
        val fragmentManager = activity!!.supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        transaction.setCustomAnimations(R.anim.slide_in_in, R.anim.slide_in_out, R.anim.slide_out_in, R.anim.slide_out_out)
        transaction.replace(R.id.fragment, time, IntervalsFragment.TAG_3)
        transaction.addToBackStack(IntervalsFragment.TAG_3)
        transaction.commit()
    }

    /**
     * The title follows this precedence: converted, then released, then correction (create or
     * edit), then a plain new or edited entry.
     */
    override fun getTitle(): String {
        return if (entry.isConverted)
            TranslationService.getTranslation(Translations.CONVERTED_ENTRY) else if (entry.isReleased)
            TranslationService.getTranslation(Translations.RELEASED_ENTRY) else if (entry.isCorrection) TranslationService.getTranslation(if (EntryUtils.isEntryNew(entry))
            Translations.CREATE_CORRECTION_ENTRY else Translations.EDIT_CORRECTION_ENTRY) else
            if (EntryUtils.isEntryNew(entry)) TranslationService.getTranslation(Translations.NEW_TIME_ENTRY) else TranslationService.getTranslation(Translations.EDIT_TIME_ENTRY)
    }

    /**
     * Records the first click time, validates the amount the timer would start from, then starts
     * the timer on the entry. Example: an entry with no time yet has amount 0, so 1 is added
     * before rounding and validation sees a non-zero amount. On DayMaxReachedException the timer
     * view returns to stopped and shows the stored amount.
     */
    private fun startTimer(dateTime: DateTime = DateTime.now().withMillisOfSecond(0)) {
        if (mTimerClickedStartStamp == null) {
            mTimerClickedStartStamp = dateTime
        }
        var showRelease = true
        try {
            val isSingleInterval = serverCapabilitiesProvider.getServerCapabilitiesData()!!.isSingleInterval
            val baseAmount = entry.manualAdjustment
            val amount = baseAmount + IntervalsUtils.getTotalTimeForEntryIntervals(entry.intervals, isSingleInterval)
            var additionalAmount = if (amount == 0L) 1L else 0L
            val userFieldsService = ServiceManager.getUserFieldsService()
            val entryValidations = userFieldsService.getEntryValidations(entry, ufHolder)
            val roundedAmount = RoundingUtils.roundTime(entryValidations, amount + additionalAmount)
            EntryUtils.validateEntryAmountOnTimerStart(activity, entry, roundedAmount, isSingleInterval)
            // Runs after validation and before entry.startTimer, so the entry's own timer start
            // sees the cleared list.
            clearZeroSingleIntervalIfRequired()
            entry.startTimer(dateTime)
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
            val releaseEnabled = showRelease && entry.getOpenedInterval() == null
            releaseMenuItem!!.setVisible(releaseEnabled)
        }
    }

    /**
     * With the single interval capability, one closed interval whose start equals its stop and
     * equals the entry date is removed, which leaves an empty list. Any other shape is left as it
     * is.
     */
    private fun clearZeroSingleIntervalIfRequired() {
        var curInterval: Interval? = null
        if (entry.intervals.isNotEmpty()) {
            curInterval = entry.intervals[0]
        }

        if (serverCapabilitiesProvider.getServerCapabilitiesData()!!.isSingleInterval) {
            if (entry.intervals.size == 1) {
                if (!curInterval!!.isOpened()) {
                    if (curInterval.startTime.compareTo(curInterval.stopTime) == 0) {
                        if (curInterval.startTime.compareTo(entry.entryDate) == 0) {
                            entry.setIntervals(ArrayList())
                        }
                    }
                }
            }
        }
    }

    /**
     * The base class handles the event first. Here code 4 also refreshes the memo date and the
     * capture tree, and code 7 moves the memo cursor.
     */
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

    /**
     * On dual panel the tree action mode and edit mode are ended, since the tree is reloaded for
     * the new date.
     */
    private fun saveDate() {
        if (deviceInfo.isDualPanel) {
            if (captureActionMode != null) {
                captureActionMode!!.finish()
            }
            treeEditMode = false
        }
        memoDate.text = DateUtils.getMemoFormatString(entry.workDate)
        restartLoader()
    }

    /**
     * Places the memo cursor where the force codes processor left it. In entry mode it only logs a
     * debug line.
     */
    private fun saveNarrative() {
        if (memoModeActive) {
            memoText.requestFocus()
            val text = memoText.editableText
            Selection.setSelection(text, narrativeForceCodesProcessor.cursorPosition)
        } else {
            EntryFormFragment.LOG.debug("$TAG.saveNarrative nothing to save here")
        }
    }

    /**
     * The latest allowed date is today plus the provider's limit in days, which depends on the
     * billable type. Example: a limit of 7 on the 10th gives the 17th, so a work date of the 20th
     * is moved to the 17th through code 4.
     */
    override fun updateAdditionalEntryData() {
        val billableTypeForEntry: Billable.BillableType? = ServiceManager.getEntryService().getBillableTypeForEntry(
                entry, SettingsService.isAllowUnrestrictedBillableOverrides())
        val provider = EntryFutureLimitProvider(SettingsServiceWrapper(), billableTypeForEntry)
        val maxAllowedDate: LocalDate = LocalDate.now().plusDays(provider.limit)

        if (entry.workDate.isAfter(maxAllowedDate))
            EventBus.getDefault().post(SaveEntryDataEvent(4, maxAllowedDate))
    }

    /**
     * Called from the delete, grouping, date and resume paths. It does nothing when capture on the
     * form is disabled or the entry is a correction.
     */
    internal fun restartLoader() {
        if (SettingsService.enableTimeCaptureOnEntryForm(preferencesManager.showCapturedTime()) && !entry.isCorrection) {
            loaderManager.restartLoader(LoaderIDs.CAPTURE_TREE_LOADER.ordinal, null, this)
        }
    }

    /**
     * Stops the timer at the current time with milliseconds dropped and rounds the new total.
     * Validation may then return a corrected manual adjustment, and if it does, the amount is
     * rounded again from the adjusted total. The date becomes editable, and the timer control
     * stays visible only when the work date is today.
     */
    private fun stopTimer() {
        entryForm.hoursLayout.setOnClickListener(this)
        entryForm.workDateLayout.isClickable = true
        entryForm.hoursLayout.showOrHideTimer(LocalDate.now() == entry.workDate)
        entry.stopTimer(DateTime.now().withMillisOfSecond(0))
        val singleInterval = serverCapabilitiesProvider.getServerCapabilitiesData()!!.isSingleInterval
        val entryValidations = ServiceManager.getUserFieldsService().getEntryValidations(entry, ufHolder)
        val roundingParams = RoundingUtils.getRoundingParams(entryValidations)
        entry.amount = RoundingUtils.roundTime(roundingParams,
                (entry.manualAdjustment + IntervalsUtils.getTotalTimeForEntryIntervals(entry.intervals, singleInterval)))
        val initialAdjustmentValue: Long? = EntryUtils.validateEntryAmountAndGetManualAdjustment(activity, entry, roundingParams,
                serverCapabilitiesProvider.getServerCapabilitiesData()!!.isSingleInterval)
        if (initialAdjustmentValue != null) {
            entry.manualAdjustment = initialAdjustmentValue
            val entryValidationsAfterCorrection = ServiceManager.getUserFieldsService().getEntryValidations(entry, ufHolder)
            entry.amount = RoundingUtils.roundTime(entryValidationsAfterCorrection,
                    entry.manualAdjustment + IntervalsUtils.getTotalTimeForEntryIntervals(entry.intervals, singleInterval))
        }
        entryForm.hoursLayout.setRunning(false)
        entryForm.hoursLayout.setHours(entry.amount, entry.isCorrection)
        releaseMenuItem?.isVisible = entry.openedInterval == null
    }

    /**
     * Code 0 is handled as passing midnight. When overnight work is not allowed, a running timer
     * is closed at 23:59:59 of its start day and restarted at the start of today; if it could not
     * restart, the timer view is hidden. midnightPassed then sends saving through the day split.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun on(event: NotificationsEvent) {
        if (event.code == 0) {
            if (entry.openedInterval != null && !SettingsService.workOvernightAllowed()) {
                val dateTime = entry.openedInterval.startTime.withTime(23, 59, 59, 0)
                entry.stopTimer(dateTime)
                startTimer(LocalDate.now().toDateTimeAtStartOfDay())
                if (entry.openedInterval == null) {
                    entryForm.hoursLayout.showOrHideTimer(false)
                }
            } else {
                entryForm.hoursLayout.showOrHideTimer(LocalDate.now() == entry.workDate)
            }
            entryForm.workDateLayout.setValue(entry.workDate)
            midnightPassed = true
        }
    }

    /**
     * Proposed entries chosen elsewhere arrive here and are merged into this entry.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun on(event: AddProposedEntriesEvent) {
        addProposedEntriesToEntry(event.proposedEntries)
    }

    /**
     * Refreshes the timezone and user fields, then offers a merge when mergeable entries exist and
     * no interval is open; otherwise it goes straight on. The dialog carries the preloaded list,
     * while a restored copy fetches it again.
     */
    private fun saveEntry() {
        entry.timezone = DateUtils.getCurrentTimezoneOffset()
        entryForm.fillUserFields(entry, originalUserFieldsHolder, originalUserFields)
        val mergableEntries = ServiceManager.getEntryService().getMergeableEntries(entry)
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
            yesNoDialog.setNegativeListener(mergeDialogNegativeClickListener)
            yesNoDialog.showAllowingStateLoss(activity!!.supportFragmentManager, LDialogFragment.TAG.MERGE_ENTRIES_DIALOG.name)
        } else {
            saveEntryAfterMerge()
        }
    }

    /**
     * With a recorded start stamp, the timer service stops the timer first, and a day-max failure
     * shows a warning whose button continues the save. Because apply returns its non-null
     * receiver, the elvis branch runs only when no stamp was recorded.
     */
    private fun saveEntryAfterMerge() {
        val startStamp = mTimerClickedStartStamp
        startStamp?.apply {
            try {
                val singleInterval = serverCapabilitiesProvider.getServerCapabilitiesData()!!.isSingleInterval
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

    /**
     * After midnight, splits the entry by day and restarts the timer on the returned entry when it
     * has an open interval dated today. It then saves, attaches the proposed entries and closes
     * the screen if the save succeeded. A sync is scheduled either way, with a delay argument of
     * 35 instead of 3 when this save newly released the entry.
     */
    private fun saveEntryAfterDayMaxValidation() {
        val singleInterval = serverCapabilitiesProvider.getServerCapabilitiesData()!!.isSingleInterval
        if (entry.intervals != null) {
            val todayEntry = if (midnightPassed) splitEntryAndGetTodayEntry() else entry
            if (todayEntry?.openedInterval != null && todayEntry.workDate.isEqual(LocalDate.now())) {
                try {
                    TimerService.getTimerService().startTimer(activity, todayEntry, singleInterval)
                } catch (e: DayMaxReachedException) {
                    LOG.warn("Day max reached on entry form")
                }
            }
        }
        // Read from storage before saving, so it reflects the stored state, not the in-memory
        // edit.
        val wasReleased = ServiceManager.getEntryService().getEntryById(entry.id)?.isReleased ?: false
        entryEditingWasCancelled = false
        if (ServiceManager.getEntryService().saveEntry(entry,
                        ServiceManager.getUserFieldsService().getEntryValidations(entry, ufHolder), false, singleInterval)) {
            if (proposedEntryIds.size > 0) {
                ServiceManager.getProposedEntryService().assignProposedEntriesToActualEntry(entry.id, proposedEntryIds)
            }
            activity?.finish()
        }

        // A longer sync delay when the entry has just become released
        val delay = if (!wasReleased && entry.isReleased) {
            35
        } else {
            3
        }
        SyncWorkerScheduler.scheduleOneTimeSync(activity!!, preferencesManager, delay)
    }

    /**
     * Groups the intervals by the date each one starts on. Intervals on the work date stay on this
     * entry and are re-rounded. Each other date gets a new entry copied from this one, with its
     * own id, that date, no manual adjustment and only those intervals, and it is saved at once.
     * Returns the last new entry built, or this entry when every interval is on the work date; for
     * example, work date Monday with intervals Monday 22:00 to 23:59:59 and Tuesday 00:00 still
     * open gives a Tuesday entry that holds the open interval.
     */
    private fun splitEntryAndGetTodayEntry(): Entry {
        var newEntry: Entry = entry
        val intervalsByDate: MutableMap<LocalDate, MutableList<Interval>> =
            TreeMap(EntryDetailsFragmentSplitEntryAndGetTodayEntryIntervalsByDate1)
        for (interval in entry!!.intervals) {
            val date = interval.startTime.toLocalDate()
            val list = intervalsByDate[date] ?: ArrayList()
            list.add(interval)
            intervalsByDate[date] = list
        }
        var todayEntryIntervals: List<Interval> = entry!!.intervals
        val manualAdjustment = entry!!.manualAdjustment
        val singleInterval = serverCapabilitiesProvider.getServerCapabilitiesData()!!.isSingleInterval
        for (entryDate in intervalsByDate.keys) {
            val intervals =
                intervalsByDate[entryDate]!!
            if (entryDate.isEqual(entry!!.workDate)) {
                entry!!.intervals = intervals
                entry!!.amount = RoundingUtils.roundTime(
                    ServiceManager.getUserFieldsService().getEntryValidations(entry!!, ufHolder),
                    entry!!.manualAdjustment + IntervalsUtils.getTotalTimeForEntryIntervals(entry!!.intervals, singleInterval)
                )
                todayEntryIntervals = intervals
            } else {
                newEntry = Entry()
                val id = newEntry.id
                ReflectionUtils.cloneObject(Entry::class.java, entry, newEntry)
                newEntry.id = id
                newEntry.workDate = entryDate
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
                    ServiceManager.getEntryService().saveEntry(
                        newEntry,
                        entryValidations,
                        true,
                        singleInterval
                    )
                }
            }
        }

        // The original manual adjustment is restored. The entry keeps the work-date intervals, or
        // its full list when no date matched the work date.
        entry!!.manualAdjustment = manualAdjustment
        entry!!.intervals = todayEntryIntervals
        // Posts NotificationsEvent code 1 when overnight work is off and the timer was started on
        // this screen.
        if (!SettingsService.workOvernightAllowed()) {
            if (mTimerClickedStartStamp != null) {
                EventBus.getDefault().post(NotificationsEvent(1))
            }
        }
        return newEntry
    }

    /**
     * A null list means the mergeable entries are looked up when the button is pressed. The merged
     * result replaces entry and is re-rounded, and the merged-in entries are deleted before the
     * normal save continues.
     */
    private fun getMergeDialogPositiveClickListener(mergeableEntries: List<Entry>?): DialogInterface.OnClickListener {
        return object : DialogInterface.OnClickListener {
            override fun onClick(dialogInterface: DialogInterface, i: Int) {
                dialogInterface.dismiss()
                val entriesToDelete = mergeableEntries ?: ServiceManager.getEntryService()
                    .getMergeableEntries(entry)
                val singleInterval = serverCapabilitiesProvider.getServerCapabilitiesData()!!.isSingleInterval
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

    /**
     * Hides the tabs that live in the activity's layout; onResume shows them again in memo mode.
     */
    override fun onStop() {
        tabsLayout?.visibility = View.GONE
        super.onStop()
    }

    override fun getGenericEntry(): GenericEntry? {
        return entry
    }

    /**
     * The loader reads captured time for the work date and also gets the ids already attached and
     * the panel mode.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<CapturedTimeData> {
        return CapturedTimeTreeLoader(
            activity, entry!!.workDate,
            proposedEntryIds, deviceInfo.isDualPanel
        )
    }

    override fun onLoadFinished(loader: Loader<CapturedTimeData>, data: CapturedTimeData) {
        populateCaptureTree(data)
    }

    /**
     * Joins the selected proposed entry ids, each followed by ";", as in "a;b;". An empty
     * selection gives an empty string, which populateCaptureTree skips.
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
     * Walks the tree depth first below the given node, without the node itself. Each node rendered
     * by ValueRenderer starts the action mode on long click and ends it once no items are
     * selected.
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
     * The ids go into a set, so adding the same proposed entry twice keeps one id. They are
     * assigned to the entry after a successful save and passed to the loader, while the merge into
     * the entry happens at once.
     */
    fun addProposedEntriesToEntry(checkedEntries: List<ProposedEntry>) {
        for (proposedEntry in checkedEntries) {
            proposedEntryIds.add(proposedEntry.id)
        }
        val singleInterval = serverCapabilitiesProvider.getServerCapabilitiesData()!!.isSingleInterval
        ServiceManager.getEntryService().mergeEntryWithProposedEntries(activity,
            entry, checkedEntries, singleInterval, false)
    }

    /**
     * Callers pass 0, which is View.VISIBLE, to show the chip, or View.GONE with empty text to
     * hide it.
     */
    private fun applyInterfaceMemoChangesForClientChip(text: String?, visibility: Int) {
        clientMatchChip!!.text = TranslationService
            .getTranslation(Translations.ENTRY_CLIENT_CAPTION).toString() + ": " + text
        clientMatchChip!!.visibility = visibility
    }

    /**
     * Expanded chips, those with several matches, get a 50dp expand-and-cancel icon with -8dp
     * start padding. Others get a 20dp cancel icon with no padding.
     */
    private fun applyStateToChip(chip: Chip?, expanded: Boolean) {
        if (expanded) {
            chip?.setCloseIcon(context?.getDrawable(R.drawable.ic_baseline_expand_more_with_cancel))
            chip?.closeIconSize = dpToPx(50f)
            chip?.closeIconStartPadding = dpToPx(-8f)
        } else {
            chip?.setCloseIcon(context?.getDrawable(R.drawable.ic_baseline_cancel))
            chip?.closeIconSize = dpToPx(20f)
            chip?.closeIconStartPadding = dpToPx(0f)
        }
    }
    /**
     * Converts density-independent pixels to pixels for this screen; 48dp at density 2.625 gives
     * 126.
     */
    private fun dpToPx(dp: Float): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics)
    }

    override fun onLoaderReset(loader: Loader<CapturedTimeData>) {
    }

    /**
     * Second step of excluding captured items: it reads the selection, closes the first dialog and
     * asks for confirmation. A which of 1 names the contact of the selection, and the message
     * stays empty if no contact is found. Any other value uses the single or plural message.
     */
    internal inner class ExclusionListener : DialogInterface.OnClickListener {
        val entryDetailsFragment: EntryDetailsFragment get() = this@EntryDetailsFragment
        override fun onClick(dialog: DialogInterface, which: Int) {
            val checkedItems = this@EntryDetailsFragment.treeView!!.getSelectedValue(
                ProposedEntry::class.java
            )
            dialog.dismiss()
            val exclusionDialog = YesNoDialog()
            var exclusionMessage: String? = ""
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
            exclusionDialog.setPositiveListener(EntryDetailsFragmentExclusionListenerOnClick1(this, checkedItems, which))
            exclusionDialog.setNegativeCaption(
                TranslationService
                    .getTranslation(Translations.BTN_CANCEL_CAPTION)
            )
            exclusionDialog.setPositiveCaption(
                TranslationService
                    .getTranslation(Translations.BTN_EXCLUDE_CAPTION)
            )
            exclusionDialog.showAllowingStateLoss(
                activity!!.supportFragmentManager, LDialogFragment.TAG.EXCLUDE_DIALOG.name
            )
        }

    }

      companion object {
          /**
           * Has the same string as ARG_CAPTURE_ITEMS_VISIBLE, under which onSaveInstanceState
           * writes the value, so a restore finds it.
           */
          private const val ARG_VISIBLE_CAPTURE = "_captureItemsVisible"

          private const val ARG_CAPTURE_TREE_SELECTION = "_captureTreeSelection"

          /**
           * Has the same string as ARG_CAPTURE_TREE_SELECTED_ITEMS, the key written on save.
           */
          private const val ARG_CAPTURE_SELECTED_ITEMS = "_captureTreeSelectedItems"

          /**
           * Held in the companion object, so the value is shared by every instance of this
           * fragment for the life of the process.
           * Shared across all instances, not saved per fragment.
           */
          private var captureOpened = false

        val TAG = EntryDetailsFragment::class.java.simpleName

        private const val ARG_MIDNIGHT_PASSED = "midnightPassed"

        /**
         * Public, so callers can choose the opening tab in the arguments. When it is absent,
         * readEntryFromBundle falls back to the memo preference.
         */
        const val ARG_MEMO_MODE_ACTIVE = "_memoModeActive"

        private const val ARG_SMART_MEMO_SELECTED_CLIENT_ID = "ARG_SMART_MEMO_SELECTED_CLIENT_ID"
        private const val ARG_SMART_MEMO_SELECTED_CLIENT_NAME = "ARG_SMART_MEMO_SELECTED_CLIENT_NAME"

        private const val ARG_SMART_MEMO_SELECTED_MATTER_ID = "ARG_SMART_MEMO_SELECTED_MATTER_ID"
        private const val ARG_SMART_MEMO_SELECTED_MATTER_NAME = "ARG_SMART_MEMO_SELECTED_MATTER_NAME"
        private const val ARG_SMART_MEMO_SELECTED_MATTER_PARENT_ID = "ARG_SMART_MEMO_SELECTED_MATTER_PARENT_ID"

        private const val ARG_TIMER_CLICKED_START_STAMP = "timerClickedStartStamp"

        private val ARG_CAPTURE_ITEMS_VISIBLE = "_captureItemsVisible"
        private val ARG_CAPTURE_TREE_SELECTED_ITEMS = "_captureTreeSelectedItems"

        /**
         * These tags let restoreDialogs find the capture dialogs again after recreation.
         */
        private val DELETE_CAPTURE_ITEM_DIALOG = LDialogFragment.TAG.DELETE_CAPTURE_ITEM_DIALOG
        private val EXCLUDE_DIALOG = LDialogFragment.TAG.EXCLUDE_DIALOG
    }

}
