/*
 * A NarrativeLoader, restarted by reload(), fetches narratives for the current search text and the
 * personal-only flag. onLoadFinished hands them to one NarrativeCursorAdapter, created on the
 * first load. Both values survive recreation through saved state. reload runs on each resume, each
 * search change, the personal toggle, and after a save or delete. Long-pressing a personal code
 * starts an action mode whose Edit and Delete items act on the adapter's selection. Added or
 * edited codes come back as an AddNarrativeEvent, and saves and deletes schedule a one-time sync.
 */
package com.telvofen.time.ui.fragment

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.SearchView
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import com.telvofen.time.adapter.NarrativeCursorAdapter
import com.telvofen.time.core.model.entity.Narrative
import com.telvofen.time.core.translations.TranslationService
import com.telvofen.time.core.translations.Translations
import com.telvofen.time.core.utils.NarrativeUtils
import com.telvofen.time.core.utils.PreferencesManager
import com.telvofen.time.loader.LoaderIDs
import com.telvofen.time.loader.NarrativeLoader
import com.telvofen.time.service.ServiceManager
import com.telvofen.time.synchronization.SyncWorkerScheduler
import com.telvofen.time.ui.R
import com.telvofen.time.ui.dialog.lsupport.EditNarrativeLDialog
import com.telvofen.time.ui.dialog.lsupport.LDialogFragment
import com.telvofen.time.ui.dialog.lsupport.YesNoDialog
import com.telvofen.time.ui.event.AddNarrativeEvent
import com.telvofen.time.ui.event.SaveEntryDataEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The narrative codes: all of them or only the personal ones, searched by code or text. A tap puts
 * the code's text into the entry's narrative; personal codes can be added, edited and deleted.
 */
class NarrativeListFragment : BaseFragment(), LoaderManager.LoaderCallbacks<MutableList<out Narrative>>,
    AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ActionMode.Callback {

    /**
     * Set at the start of onCreate, before anything reads it.
     */
    private lateinit var preferencesManager: PreferencesManager
    private var listView: ListView? = null
    private var adapter: NarrativeCursorAdapter? = null
    /**
     * Kept so the delete confirmation, which runs after onActionItemClicked has returned, can
     * still close the action mode.
     */
    private var actionMode: ActionMode? = null
    /**
     * The search text; empty means no search. It goes to both the loader and the adapter.
     */
    private var constraint = ""
    private var personalOnly = false

    override fun getTitle(): String = TranslationService.getTranslation(Translations.MENU_CHOOSE_NARRATIVE_CODE)

    override fun useEventBus(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        preferencesManager = PreferencesManager(activity)
        if (savedInstanceState != null) {
            // The search text and mode are restored before any loader is created from them.
            constraint = savedInstanceState.getString(ARG_CONSTRAINT, "")
            personalOnly = savedInstanceState.getBoolean(ARG_PERSONAL_ONLY)
            (activity?.supportFragmentManager?.findFragmentByTag(EditNarrativeLDialog.TAG) as EditNarrativeLDialog?)
                ?.setNarrativeValidator(narrativeValidator)
        }
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.entry_fragment_narratives, container, false)
        listView = view.findViewById(R.id.entry_narratives_list)
        val empty = view.findViewById<TextView>(R.id.entry_narratives_empty)
        empty.text = TranslationService.getTranslation(Translations.NO_MATCHING)
        // The list shows the "no matching" text whenever the adapter has no rows.
        listView!!.emptyView = empty
        listView!!.onItemClickListener = this
        listView!!.onItemLongClickListener = this
        return view
    }

    override fun onResume() {
        super.onResume()
        // Restarting the loader on every resume picks up changes made while the fragment was away.
        reload()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(ARG_CONSTRAINT, constraint)
        outState.putBoolean(ARG_PERSONAL_ONLY, personalOnly)
    }

    private fun reload() {
        // restartLoader drops the running loader, so onCreateLoader builds a new one from the
        // current constraint and personalOnly. No args are passed because both values are read
        // from fields.
        loaderManager.restartLoader(LoaderIDs.NARRATIVE_LOADER.ordinal, null, this)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        val search = menu.add(0, ACTION_SEARCH, 0, TranslationService.getTranslation(Translations.MENU_SEARCH_NARRATIVE_CODES))
        val searchView = SearchView(activity!!)
        searchView.queryHint = TranslationService.getTranslation(Translations.MENU_SEARCH_NARRATIVE_CODES)
        // The restored text is set without submitting it.
        searchView.setQuery(constraint, false)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Submitting does nothing extra, since the search already runs as the text changes.
            override fun onQueryTextSubmit(query: String): Boolean = false

            override fun onQueryTextChange(newText: String): Boolean {
                // Text equal to the current constraint, such as the restored query, causes no
                // reload.
                if (newText == constraint) return false
                constraint = newText
                reload()
                return true
            }
        })
        search.actionView = searchView
        search.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
        // A restored search reopens the search view, so the user sees the active filter.
        if (constraint.isNotEmpty()) search.expandActionView()
        menu.add(0, ACTION_ADD, 0, TranslationService.getTranslation(Translations.MENU_ADD_NARRATIVE_CODE))
        // The title names the mode a tap switches to: while personalOnly is true, it offers "all".
        menu.add(0, ACTION_PERSONAL_ONLY, 0, TranslationService.getTranslation(
            if (personalOnly) Translations.NARRATIVES_ALL else Translations.NARRATIVES_PERSONAL))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // A null narrative opens the dialog for adding a new code.
            ACTION_ADD -> showEditDialog(null)
            ACTION_PERSONAL_ONLY -> {
                personalOnly = !personalOnly
                item.title = TranslationService.getTranslation(
                    if (personalOnly) Translations.NARRATIVES_ALL else Translations.NARRATIVES_PERSONAL)
                reload()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Kept in a field so the same validator can be handed to a new dialog here and to a restored
     * one in onCreate. The check of a typed code goes to the narrative service's ifExists.
     */
    private val narrativeValidator = EditNarrativeLDialog.NarrativeValidator { code ->
        ServiceManager.getNarrativeService().ifExists(code, true)
    }

    private fun showEditDialog(narrative: Narrative?) {
        val dialog = EditNarrativeLDialog()
        dialog.narrative = narrative
        dialog.setNarrativeValidator(narrativeValidator)
        // Shown in the activity's fragment manager, which is the one onCreate searches after
        // recreation.
        dialog.showAllowingStateLoss(activity!!.supportFragmentManager, EditNarrativeLDialog.TAG)
    }

    /** A narrative added or edited in the dialog is saved and sent on the next sync. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun on(event: AddNarrativeEvent) {
        // This handler runs on the main thread, because reload and the sync scheduling need the
        // activity.
        ServiceManager.getNarrativeService().saveNarrative(event.narrative)
        SyncWorkerScheduler.scheduleOneTimeSync(activity!!, preferencesManager)
        reload()
    }

    /**
     * The loader captures the constraint and mode at creation, which is why every change goes
     * through reload.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<MutableList<out Narrative>> =
        NarrativeLoader(activity!!, preferencesManager, constraint, personalOnly)

    override fun onLoadFinished(loader: Loader<MutableList<out Narrative>>, data: MutableList<out Narrative>?) {
        // A null result is shown as an empty list.
        val results: List<Narrative> = data ?: emptyList()
        // The adapter is created only once; later loads replace its results and constraint.
        if (adapter == null) {
            adapter = NarrativeCursorAdapter(activity!!, preferencesManager, results, constraint)
            listView?.adapter = adapter
        } else {
            adapter!!.setResults(results, constraint)
        }
    }

    override fun onLoaderReset(loader: Loader<MutableList<out Narrative>>) {}

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val adapter = adapter ?: return
        if (adapter.isSelectionMode) {
            // While rows are being selected, a tap toggles the row's check box, if enabled,
            // instead of choosing the code.
            view.findViewById<CheckBox>(R.id.narrative_list_cb).let { if (it.isEnabled) it.toggle() }
            return
        }
        // A row with no item does nothing.
        val narrative = adapter.getItem(position) ?: return
        // the code's text goes into the narrative at its cursor, through the entry form
        EventBus.getDefault().post(SaveEntryDataEvent(7, narrative.note ?: narrative.identifier))
        // Popping the back stack returns to the screen that opened this list.
        activity!!.supportFragmentManager.popBackStack()
    }

    override fun onItemLongClick(parent: AdapterView<*>, view: View, position: Int, id: Long): Boolean {
        val adapter = adapter ?: return false
        // The item may be null, and isPersonal then receives null.
        val narrative = adapter.getItem(position)
        // only the user's own codes can be changed
        if (adapter.isSelectionMode || !isPersonal(narrative)) return false
        // Starting the action mode calls onCreateActionMode; the adapter is tied to the mode
        // before the long-pressed row is selected.
        actionMode = (activity as AppCompatActivity).startSupportActionMode(this)
        adapter.attachActionMode(actionMode)
        adapter.setItemSelection(position, true)
        return true
    }

    /**
     * A code counts as personal when NarrativeUtils accepts it for the saved timekeeper and
     * operator ids.
     */
    private fun isPersonal(narrative: Narrative?): Boolean =
        NarrativeUtils.isNarrativeSelectable(preferencesManager.timekeeperId, preferencesManager.operatorId, narrative)

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        menu.add(0, ACTION_EDIT, 0, TranslationService.getTranslation(Translations.MENU_EDIT_NARRATIVE_CODE))
        menu.add(0, ACTION_DELETE, 0, TranslationService.getTranslation(Translations.MENU_DELETE))
        return true
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        // Edit is visible only with exactly one row selected. A null adapter makes the comparison
        // false, which hides it.
        menu.findItem(ACTION_EDIT).isVisible = adapter?.selectedItems?.size == 1
        return true
    }

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        val selected = adapter?.selectedItems ?: return false
        when (item.itemId) {
            ACTION_EDIT -> {
                // Edit is shown only when one item is selected, so element 0 is that item.
                showEditDialog(selected[0])
                mode.finish()
            }
            ACTION_DELETE -> {
                val dialog = YesNoDialog()
                // The plural message is used when more than one code is selected.
                dialog.setMessage(TranslationService.getTranslation(
                    if (selected.size > 1) Translations.DELETE_NARRATIVES else Translations.DELETE_NARRATIVE))
                dialog.setPositiveCaption(TranslationService.getTranslation(Translations.BTN_DELETE_CAPTION))
                dialog.setNegativeCaption(TranslationService.getTranslation(Translations.BTN_CANCEL_CAPTION))
                // The selection taken when Delete was tapped is what gets deleted once the user
                // confirms.
                dialog.setPositiveListener(DialogInterface.OnClickListener { d, _ ->
                    d.dismiss()
                    ServiceManager.getNarrativeService().deleteNarratives(selected)
                    SyncWorkerScheduler.scheduleOneTimeSync(activity!!, preferencesManager)
                    actionMode?.finish()
                    reload()
                })
                dialog.showAllowingStateLoss(activity!!.supportFragmentManager, LDialogFragment.TAG.DELETE_NARRATIVE_DIALOG.name)
            }
            else -> return false
        }
        return true
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        // Leaves selection mode on the adapter, and the field is cleared so no old mode is
        // finished later.
        adapter?.setSelectable(false)
        actionMode = null
    }

    companion object {
        val TAG: String = NarrativeListFragment::class.java.name
        private const val ARG_CONSTRAINT = "constraint"
        private const val ARG_PERSONAL_ONLY = "personal_only"
        /**
         * These ids are shared by the options menu and the action-mode menu, and each handler
         * tells its items apart by them.
         */
        private const val ACTION_SEARCH = 0
        private const val ACTION_ADD = 1
        private const val ACTION_PERSONAL_ONLY = 2
        private const val ACTION_EDIT = 3
        private const val ACTION_DELETE = 4
    }
}
