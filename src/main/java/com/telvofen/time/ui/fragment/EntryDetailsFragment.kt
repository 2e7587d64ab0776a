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

@SuppressLint("ResourceAsColor")
class EntryDetailsFragment : EntryFormFragment(), TitledFragment, LoaderManager.LoaderCallbacks<CapturedTimeTreeLoader.CapturedTimeData>, EntryDetailsContract.View {

    internal lateinit var entry: Entry

    private lateinit var presenter: EntryDetailsContract.Presenter
    private var isDateOutsideLimitScopes = false

    private var savedSmartEntry: Entry? = null
    internal var captureForceReload: Boolean = false
    private var startListeningButton: FloatingActionButton? = null
    private var mPullToRefreshLayout: PullToRefreshLayout? = null

    // *************************************************************************
    // Capture Tree
    // *************************************************************************
    private var areMattersFoundPrimarily: Boolean = false
    private var clientsForMatters: MutableMap<Validation, Validation> = mutableMapOf()
    private var captureDataVisible: Boolean = false
    private var tabsLayout: LinearLayout? = null
    private var treeEditMode: Boolean = false
    private var clientsListSizeAlreadySet = false
    private var mattersListSizeAlreadySet = false
    internal var treeView: AndroidTreeView? = null
    private var tabs: Array<TextView?>? = null
    private var clientListContainer: View? = null
    private var clientList: ListView? = null
    private var mattersListContainer: View? = null
    private var mattersList: ListView? = null
    private var captureContainer: ViewGroup? = null
    internal var captureActionMode: ActionMode? = null
    private var selectedCaptureItems: String? = null
    /**
     * Confirming the daily maximum warning continues the save past that check.
     */
    private val onDayMaxDialogPositiveClickListener: DialogInterface.OnClickListener = DialogInterface.OnClickListener { _, _ ->
        saveEntryAfterDayMaxValidation()
    }
    private val treeAMCallback = TreeAMCallback(this)

    private val memoEnabled: Boolean = true

    private val deviceInfo: DeviceUtils = DeviceUtils.getInstance()

    private val entryStatus: CharSequence?
        get() {
            // An unsynchronized entry shows a local status chosen by network availability and
            // release state; a synchronized one shows the server status, or null when that is
            // empty.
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
    private var memoMode = true

    private var entryEditingWasCancelled = true
    private var memoFormView: View? = null
    private var entryFormView: View? = null
    private var coverLayout: FrameLayout? = null
    private var matchesContainer: View? = null
    private var memoText: EditText? = null
    private var memoDate: TextView? = null
    private var matterMatchChip: Chip? = null
    private var durationMatchChip: Chip? = null
    private var clientMatchChip: Chip? = null
    private var releaseMenuItem: MenuItem? = null
    private var memoModeActive: Boolean = false
    private var smartMemoEnabled: Boolean = false
    private var snackBar: SnackBar? = null

    private var mTimerClickedStartStamp: DateTime? = null
    private var midnightPassed: Boolean = false

    private val mergeDialogPositiveClickListener: DialogInterface.OnClickListener
        get() = getMergeDialogPositiveClickListener(null)

    private val mergeDialogNegativeClickListener: DialogInterface.OnClickListener
        get() = DialogInterface.OnClickListener { dialogInterface, _ ->
            dialogInterface.dismiss()
            // Dismissing the merge prompt does not abort the save; it goes on without merging.
            saveEntryAfterMerge()
        }

    private var entryStatusLayout: RelativeLayout? = null
    private var entryStatusIcon: PrintView? = null
    private var entryStatusTv: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The presenter must be attached before readEntryFromBundle, which calls into it when
        // restoring smart memo selections.
        attachPresenter(EntryDetailsPresenter(this, preferencesManager))

        // Saved state takes priority over launch arguments, so a recreated fragment keeps the
        // user's edits instead of the original entry.
        if (savedInstanceState != null) {
            readEntryFromBundle(savedInstanceState)
            captureDataVisible = savedInstanceState.getBoolean(ARG_VISIBLE_CAPTURE)
            treeEditMode = savedInstanceState.getBoolean(ARG_CAPTURE_TREE_SELECTION)
            selectedCaptureItems = savedInstanceState.getString(ARG_CAPTURE_SELECTED_ITEMS)
            // Dialogs are restored only after the entry is read, since they act on it.
            restoreDialogs()
        } else if (arguments != null) {
            // With no saved state, the entry comes from the launch arguments; with neither,
            // readEntryFromBundle is never called and entry stays uninitialized.
            readEntryFromBundle(arguments!!)
        }
    }

    private fun readEntryFromBundle(bundle: Bundle) {
        val clientId = bundle.getString(ARG_SMART_MEMO_SELECTED_CLIENT_ID)
        val clientName = bundle.getString(ARG_SMART_MEMO_SELECTED_CLIENT_NAME)
        if (clientId != null && clientName != null) {
            // The client is restored only when both id and name were saved; the parent field is
            // left empty.
            presenter.setSelectedSmartMemoClient(Validation(clientId, clientName, ""))
        }
        val matterId = bundle.getString(ARG_SMART_MEMO_SELECTED_MATTER_ID)
        val matterName = bundle.getString(ARG_SMART_MEMO_SELECTED_MATTER_NAME)
        val matterParentId = bundle.getString(ARG_SMART_MEMO_SELECTED_MATTER_PARENT_ID)
        // A matter needs id, name and parent id together; a partly saved matter is dropped.
        if (matterId != null && matterName != null && matterParentId != null) {
            presenter.setSelectedSmartMemoMatter(Validation(matterId, matterName, matterParentId))
        }
        // An explicit ARG_MEMO_MODE_ACTIVE value wins; otherwise memo mode follows the stored
        // preference, or is switched on when the bundle carries a "memo" key.
        memoModeActive = bundle.getBoolean(ARG_MEMO_MODE_ACTIVE, preferencesManager.memoMode || bundle.containsKey("memo"))
        val singleInterval = serverCapabilitiesProvider.serverCapabilitiesData.isSingleInterval
        // A bundle without an "entry" value gets a fresh entry for today, built for the current
        // timekeeper and operator and shaped by the server's single-interval capability.
        this.entry = (bundle.getSerializable("entry") ?: ServiceManager.getEntryService().getNewEntry(LocalDate.now(), preferencesManager.timekeeperId, preferencesManager.operatorId, singleInterval)) as Entry
        // The timezone offset is overwritten with the device's current one even for a restored
        // entry, so an entry saved in another zone takes the local offset.
        entry.timezone = DateUtils.getCurrentTimezoneOffset()
        ServiceManager.getEntryService().refreshEntryValidations(entry)
        this.ufHolder = ServiceManager.getUserFieldsService().getUserFields(entry)
        mTimerClickedStartStamp = bundle.getSerializable("timerClickedStartStamp") as DateTime?

        this.midnightPassed = bundle.getBoolean("midnightPassed")
        // Any nonzero result means the work date falls outside an allowed scope; the sign or size
        // of the value is not used here.
        this.isDateOutsideLimitScopes = SettingsUtils.isDateOutsideLimitScopes(entry.workDate) != 0

        // Read-only when the date is out of scope, the entry is released or converted, or it is a
        // correction while negative entries are disallowed. The && binds tighter than ||, so the
        // setting only matters for corrections.
        this.readOnlyEntry = this.isDateOutsideLimitScopes || entry.isReleased || entry.isConverted ||
                !SettingsService.isNegativeEntriesAllowed() && entry.isCorrection

        // Only new, non-correction entries open in memo mode. memoEnabled is always true, so the
        // "memo" key has no effect on this line.
        this.memoMode = (EntryUtils.isEntryNew(entry) && (!entry.isCorrection && (memoEnabled || bundle.containsKey("memo"))))
        this.originalUserFieldsHolder = UFResultHolder()
        // A copy of the map, so later edits to ufHolder do not change the snapshot kept for
        // comparison.
        this.originalUserFieldsHolder.userFields = HashMap(ufHolder.userFields)
        this.originalUserFields = UDFUtils.getUserFieldsMap(entry)
        try {
            // Snapshot of the entry as loaded; if cloning fails it stays null and only the stack
            // trace is printed.
            this.savedSmartEntry = entry.clone() as Entry
        } catch (e: CloneNotSupportedException) {
            e.printStackTrace()
        }

    }

    override fun entryFormOnCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_entry_details, container, false)

        return init(inflater, view)
    }

    override fun onDestroyView() {
        // Torn down before super.onDestroyView so the pull-to-refresh layout is released while its
        // views still exist.
        if (this.mPullToRefreshLayout != null) {
            this.mPullToRefreshLayout!!.destroyManually()
        }
        super.onDestroyView()
    }

    override fun attachPresenter(presenter: EntryDetailsContract.Presenter) {
        this.presenter = presenter
    }

      companion object {
          private const val ARG_VISIBLE_CAPTURE = "_captureItemsVisible"

          private const val ARG_CAPTURE_TREE_SELECTION = "_captureTreeSelection"

          private const val ARG_CAPTURE_SELECTED_ITEMS = "_captureTreeSelectedItems"

          /**
           * Held in the companion object, so the value is shared by every instance of this
           * fragment for the life of the process.
           */
          private var captureOpened = false

        val TAG = EntryDetailsFragment::class.java.simpleName

        private const val ARG_MIDNIGHT_PASSED = "midnightPassed"

        const val ARG_MEMO_MODE_ACTIVE = "_memoModeActive"

        private const val ARG_SMART_MEMO_SELECTED_CLIENT_ID = "ARG_SMART_MEMO_SELECTED_CLIENT_ID"
        private const val ARG_SMART_MEMO_SELECTED_CLIENT_NAME = "ARG_SMART_MEMO_SELECTED_CLIENT_NAME"

        private const val ARG_SMART_MEMO_SELECTED_MATTER_ID = "ARG_SMART_MEMO_SELECTED_MATTER_ID"
        private const val ARG_SMART_MEMO_SELECTED_MATTER_NAME = "ARG_SMART_MEMO_SELECTED_MATTER_NAME"
        private const val ARG_SMART_MEMO_SELECTED_MATTER_PARENT_ID = "ARG_SMART_MEMO_SELECTED_MATTER_PARENT_ID"

        /**
         * Same key as the literal used in readEntryFromBundle; keep the two in step.
         */
        private const val ARG_TIMER_CLICKED_START_STAMP = "timerClickedStartStamp"
    }

}
