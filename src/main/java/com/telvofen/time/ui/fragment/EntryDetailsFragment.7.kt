package com.telvofen.time.ui.fragment

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.core.view.MenuItemCompat
import androidx.loader.app.LoaderManager
import com.telvofen.time.R
import com.telvofen.time.core.model.entity.Entry
import com.telvofen.time.core.settings.SettingsService
import com.telvofen.time.core.translations.TranslationService
import com.telvofen.time.core.translations.Translations
import com.telvofen.time.core.utils.DateUtils
import com.telvofen.time.core.utils.DeviceUtils
import com.telvofen.time.core.utils.EqualsUtil
import com.telvofen.time.core.utils.TextUtils
import com.telvofen.time.loader.CapturedTimeTreeLoader
import com.telvofen.time.loader.LoaderIDs
import com.telvofen.time.mvp.contract.EntryDetailsContract
import com.telvofen.time.ui.dialog.lsupport.CaptureGroupingDialog
import com.telvofen.time.ui.dialog.lsupport.LDialogFragment
import com.telvofen.time.ui.event.CaptureGroupingUpdated
import com.telvofen.time.ui.utils.ShowcaseManager
import com.telvofen.time.ui.view.showcaseview.ShowcaseConfig
import com.telvofen.time.utils.EntryUtils
import com.telvofen.time.utils.ProposedEntryUtils
import com.unnamed.b.atv.view.AndroidTreeView
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@SuppressLint("ResourceAsColor")
class EntryDetailsFragment : EntryFormFragment(), TitledFragment, LoaderManager.LoaderCallbacks<CapturedTimeTreeLoader.CapturedTimeData>, EntryDetailsContract.View {

    private var releaseMenuItem: MenuItem? = null

    private lateinit var memoText: EditText
    private var entryFormView: View? = null
    private var memoFormView: View? = null
    private var tabs: Array<TextView>? = null
    private var tabsLayout: LinearLayout? = null

    private var memoMode = true
    internal lateinit var entry: Entry
    private val deviceInfo = DeviceUtils.getInstance()
    private var captureDataVisible = false

    private var captureContainer: ViewGroup? = null
    internal var treeView: AndroidTreeView? = null
    internal var captureActionMode: ActionMode? = null
    internal var captureForceReload = false
    private var treeEditMode = false
    private var selectedCaptureItems: String? = null
    private val treeAMCallback: ActionMode.Callback

    /**
     * Two nulls count as equal and one null as unequal. Otherwise the entries must match on work
     * date, amount, client, matter, user field holders and narrative.
     */
    private fun entriesAreEqualOnUI(e1: Entry?, e2: Entry?): Boolean {
        return if (e1 == null && e2 == null) {
            true
        } else e1 != null && e2 != null && e1.workDate == e2.workDate && e1.amount == e2.amount && EqualsUtil.areEqual(e1.client, e2.client) && EqualsUtil.areEqual(e1.matter, e2.matter) && TextUtils.isEqual(e1.userFieldHoldersString, e2.userFieldHoldersString) && TextUtils.isEqual(e1.narrative, e2.narrative)
    }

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
     * All tabs are reset to the unselected colour first, so exactly one tab ends up white and
     * selected. The index must lie within tabs.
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

    override fun onResume() {
        super.onResume()
        // On single-panel devices the loader restarts on every resume so the captured hours shown
        // in the form stay current.
        if (!deviceInfo.isDualPanel()) {
            restartLoader()
        }
        // tabsLayout must already be set whenever memoMode is true, because of the !! here.
        if (memoMode) {
            tabsLayout!!.visibility = View.VISIBLE
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The showcase hint targets the second tab, so it is scheduled only when at least two tabs
        // exist. The 300 ms delay lets the tab layout be laid out first.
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
        // Without a capture container nothing is wired and the capture loader is not started.
        if (captureContainer != null) {
            if (captureDataVisible) {
                captureContainer!!.visibility = View.VISIBLE
                entryForm.hoursLayout.showOrHideCapturedTime(false)
            }
            val backBtn = captureContainer!!.findViewById<View>(com.telvofen.time.ui.R.id.toolbar_back)
            backBtn.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // captureOpened lives in the companion object, so closing capture here also
                    // affects other instances of this fragment.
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

            loaderManager.restartLoader(LoaderIDs.CAPTURE_TREE_LOADER.ordinal, null, this)

        }
    }

    /**
     * A grouping change ends any open selection action mode first. Only dual-panel devices rebuild
     * the tree.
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
        // A negative total amount hides the captured time entirely. Zero or more shows it
        // formatted with the short hour suffix.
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
                    // In dual-panel mode, captured hours show in the form only while the capture
                    // container is hidden, so the two never appear together.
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
        if (deviceInfo.isDualPanel()) {
            // The force-reload flag is consumed by this load.
            if (captureForceReload) {
                captureForceReload = false
            }
            val parentNode = ProposedEntryUtils.getProposedTree(getActivity(), preferencesManager, data.proposedEntries)

            // Saved selections are stored as one string separated by semicolons. Trailing empty
            // parts are dropped, and the selection is restored once and then cleared.
            if (!TextUtils.isEmpty(selectedCaptureItems)) {
                ProposedEntryUtils.selectProposedEntries(selectedCaptureItems!!.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().toList(), parentNode)
                selectedCaptureItems = null
            }

            val containerViewGroup = captureContainer!!.findViewById<ViewGroup>(R.id.capture_tree_container)

            treeView = AndroidTreeView(getActivity(), parentNode)
            // Read-only entries get no long-click handling, so no selection action mode can start
            // from the tree.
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
            // Old tree views are removed before the new one is added, so reloads do not stack
            // trees.
            containerViewGroup.removeAllViews()
            containerViewGroup.addView(treeView!!.getView())
            treeView!!.expandLevel(1)

            // If edit mode was active, the action mode and selection mode are restarted on the new
            // tree.
            if (treeEditMode) {
                captureActionMode = (activity as AppCompatActivity).startSupportActionMode(treeAMCallback)
                treeView!!.setSelectionModeEnabled(true)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu,
                                     inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        if (!readOnlyEntry) {
            // With negative entries allowed, a correction gets a save action only when its amount
            // is non-zero. In every other case an editable entry always gets one, so a zero-amount
            // correction is the only editable entry without save.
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

        // Release/unrelease is offered unless the entry is released while unrelease is disabled,
        // is converted, or is a zero-amount correction while negative entries are allowed. The
        // caption follows the current released state.
        if (!(entry.isReleased() && SettingsService.isUnreleaseDisabled()) && !entry.isConverted() && !(entry.isCorrection() && entry.getAmount() == 0L && SettingsService.isNegativeEntriesAllowed())) {
            val releaseItem = menu.add(0, 2, 0, TranslationService.getTranslation(if (entry.isReleased()) Translations.UNRELEASE_CAPTION else Translations.RELEASE_CAPTION))
            releaseMenuItem = releaseItem
            // The release item stays in the menu but is hidden while the entry has an open
            // interval, so it can be shown later through releaseMenuItem without rebuilding the
            // menu.
            releaseItem.setVisible(entry.getOpenedInterval() == null)
        }
        // Delete is blocked when the entry is converted and converted deletes are forbidden, or
        // released and released deletes are forbidden. The same flag also gates the template item
        // below.
        val deleteAllowed = !(SettingsService.deleteConvertedEntriesForbidden() && entry.isConverted() || SettingsService.deleteReleasedEntriesForbidden() && entry.isReleased())
        // A new entry gets no delete item even when deletion is otherwise allowed.
        if (deleteAllowed && !EntryUtils.isEntryNew(entry)) {
            menu.add(0, 1, 0, TranslationService.getTranslation(Translations.MENU_DELETE))
        }
        val scData = serverCapabilitiesProvider.getServerCapabilitiesData()
        // scData is dereferenced with !!, so server capabilities must be loaded before the menu is
        // built for a non-correction entry.
        if (!entry.isCorrection() && deleteAllowed && !readOnlyEntry && scData!!.isTemplates()) {
            menu.add(0, 4, 0, TranslationService.getTranslation(Translations.APPLY_TEMPLATE_CAPTION))
        }
        if (!entry.isCorrection()) {
            val itemText: String
            // The caption is singular when the server supports only a single interval per entry.
            if (scData!!.isSingleInterval()) {
                itemText = TranslationService.getTranslation(Translations.INTERVAL)
            } else {
                itemText = TranslationService.getTranslation(Translations.INTERVALS_CAPTION)
            }
            menu.add(0, 5, 0, itemText)
        }
    }

    companion object {
        /**
         * Shared across all instances, not saved per fragment.
         */
        private var captureOpened = false
    }

}
