/*
 * Shows the entry templates as a searchable list. The user can pick one, or long-press to edit or
 * delete templates through an action mode. Every reload goes through the templates loader
 * restarted with the current keyword: on resume, after a debounced search change, after search
 * collapse, after deletion and after a completed sync. onLoadFinished creates or refreshes the
 * adapter and reapplies any selection saved across recreation. searchKeyword and
 * selectedItemsIndexes survive recreation through the saved state, and onCreate gives a still-open
 * delete dialog a new confirm listener.
 */
package com.telvofen.time.ui.fragment

import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.AdapterView.OnItemClickListener
import android.widget.AdapterView.OnItemLongClickListener
import android.widget.CheckBox
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.SearchView.OnQueryTextListener
import androidx.core.view.MenuItemCompat
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import com.telvofen.time.adapter.TemplatesCursorAdapter
import com.telvofen.time.core.model.entity.EntryTemplate
import com.telvofen.time.core.translations.TranslationService
import com.telvofen.time.core.translations.Translations
import com.telvofen.time.core.utils.PreferencesManager
import com.telvofen.time.loader.LoaderIDs
import com.telvofen.time.loader.TemplatesLoader
import com.telvofen.time.service.ServiceManager
import com.telvofen.time.synchronization.SyncWorkerScheduler
import com.telvofen.time.ui.R
import com.telvofen.time.ui.dialog.lsupport.LDialogFragment
import com.telvofen.time.ui.dialog.lsupport.YesNoDialog
import com.telvofen.time.ui.event.SaveEntryDataEvent
import com.telvofen.time.ui.event.synchronization.SynchronizationCompleteEvent
import java.lang.ref.WeakReference
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Fragment provides list of entry templates.
 */
class TemplatesListFragment : BaseFragment(), LoaderManager.LoaderCallbacks<List<EntryTemplate>>, OnQueryTextListener, OnItemClickListener, OnItemLongClickListener, ActionMode.Callback {
    /**
     * Bound in onCreateView; its adapter is reassigned on every finished load.
     */
    private var lvTemplates: ListView? = null
    /**
     * Created from the first load result and reused afterwards; it owns the selection state and is
     * closed in onStop.
     */
    private var entryTemplatesAdapter: TemplatesCursorAdapter? = null
    private lateinit var preferencesManager: PreferencesManager
    private var searchToolbarItem: MenuItem? = null
    /**
     * Three states: null until the search item has first expanded, then true while an empty text
     * change caused by expanding should be ignored, otherwise false.
     */
    private var searchViewFirstExpand: Boolean? = null
    private var actionMode: ActionMode? = null
    /**
     * Positions restored from saved state; the next onLoadFinished applies them and then clears
     * them.
     */
    private var selectedItemsIndexes: ArrayList<Int>? = null
    /**
     * Current filter, passed to every loader restart and to the adapter, and saved across
     * recreation.
     */
    private var searchKeyword: String = ""
    /**
     * Turns keyword changes into loader restarts on the main thread, delayed while the user is
     * typing.
     */
    private val searchHandler = SearchHandler(this)
    private var accessTemplatesList = true

    /**
     * The getter builds a new listener on each access, so onCreate can hand the current fragment
     * instance to a dialog restored by the fragment manager. On confirm, the selected templates
     * are deleted and the loader is restarted with the keyword so the list drops them. A sync is
     * then scheduled, and the action mode is finished, which clears the selection.
     */
    private val deleteTemplatesListener: DialogInterface.OnClickListener
        get() = DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
            val bundle = Bundle()

            ServiceManager.getEntryTemplateService().deleteEntryTemplates(entryTemplatesAdapter!!.selectedItems)
            bundle.putString(ARG_CONSTRAINT, searchKeyword)
            loaderManager.restartLoader(LoaderIDs.TEMPLATES_LOADER.ordinal, bundle, this@TemplatesListFragment)
            SyncWorkerScheduler.scheduleOneTimeSync(activity!!, preferencesManager)
            actionMode?.finish()
        }

    override fun getTitle(): String =
        TranslationService.getTranslation(Translations.CHOOSE_TEMPLATE_CAPTION)

    /**
     * Class for handling message with keyword for search into entry templates.
     */
    private class SearchHandler(searchFragment: TemplatesListFragment) : Handler() {
        // The weak reference keeps a pending delayed message from holding on to a destroyed
        // fragment; handleMessage skips fragments that are gone or not added.
        private val reference: WeakReference<TemplatesListFragment> = WeakReference(searchFragment)

        override fun handleMessage(msg: Message) {
            val mFragment = reference.get()
            if(mFragment != null && mFragment.isAdded) {
                val constraintBundle = Bundle()
                // msg.obj is the keyword string queued by onQueryTextChange or by search collapse.
                constraintBundle.putString(ARG_CONSTRAINT, msg.obj.toString())
                mFragment.loaderManager.restartLoader(LoaderIDs.TEMPLATES_LOADER.ordinal, constraintBundle, mFragment)
            }
        }
    }

    override fun hasOptionMenu(): Boolean {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must be set before any loader callback, since onLoadFinished passes it to the adapter.
        preferencesManager = PreferencesManager(activity)
        if (savedInstanceState != null) {
            // Restored positions are selected again only after the next load finishes, because the
            // adapter is rebuilt then.
            selectedItemsIndexes = savedInstanceState.getIntegerArrayList(ARG_SELECTED_ITEMS)
            searchKeyword = savedInstanceState.getString(ARG_CONSTRAINT, "")

            (activity!!.supportFragmentManager.findFragmentByTag(LDialogFragment.TAG.DELETE_TEMPLATES_DIALOG.name) as YesNoDialog?)?.setPositiveListener(deleteTemplatesListener)
        } else {
            // A fresh start gets an empty list, so the non-null assertions in onLoadFinished hold.
            selectedItemsIndexes = ArrayList()
        }
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val result = inflater.inflate(R.layout.fragment_templates_list, container, false)
        lvTemplates = result.findViewById(R.id.templates_list)
        lvTemplates!!.setOnItemClickListener(this)
        lvTemplates!!.onItemLongClickListener = this
        return result
    }

    override fun onResume() {
        super.onResume()
        val bundle = Bundle()
        bundle.putString(ARG_CONSTRAINT, searchKeyword)
        // onStop destroys the loader, so each resume recreates it with the keyword that is
        // currently active.
        loaderManager.restartLoader(LoaderIDs.TEMPLATES_LOADER.ordinal, bundle, this)

        // EntryDetailsFragment is unregistered from EventBus when navigating to the create or edit
        // screen; this registers it again when the list comes back, unless it is already
        // registered.
        activity!!.supportFragmentManager.findFragmentByTag(EntryDetailsFragment::class.java.name).also {
            if(!EventBus.getDefault().isRegistered(it)) {
                EventBus.getDefault().register(it!!)
            }
        }
    }

    override fun onStop() {
        // The loader and the adapter's resources are released on stop and rebuilt in onResume.
        loaderManager.destroyLoader(LoaderIDs.TEMPLATES_LOADER.ordinal)

        entryTemplatesAdapter?.close()
        // The expand listener is removed before collapsing, so the collapse does not clear
        // searchKeyword and fire a reload; the keyword stays available to save and to resume.
        searchToolbarItem?.also {
            it.setOnActionExpandListener(null)
            it.collapseActionView()
        }
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Takes the adapter's current selection, or an empty list before the first load.
        selectedItemsIndexes = entryTemplatesAdapter?.selectedItemsIndexes ?: ArrayList()
        outState.putIntegerArrayList(ARG_SELECTED_ITEMS, selectedItemsIndexes)
        outState.putString(ARG_CONSTRAINT, searchKeyword)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(com.telvofen.time.R.menu.menu_entry_templates, menu)

        val addMenuItem = menu.findItem(com.telvofen.time.R.id.action_add)
        addMenuItem.title = TranslationService.getTranslation(Translations.MENU_ADD)

        searchToolbarItem = menu.findItem(com.telvofen.time.R.id.mi_entry_templates_search)
        searchToolbarItem!!.title = TranslationService.getTranslation(Translations.MENU_SEARCH)
        val searchView = MenuItemCompat.getActionView(searchToolbarItem!!) as SearchView
        searchView.setOnQueryTextListener(this)
        searchView.queryHint = TranslationService.getTranslation(Translations.MENU_SEARCH)

        searchToolbarItem!!.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                //flag for avoiding call of SearchView.setOnQueryTextListener.onQueryTextChange
                searchViewFirstExpand = searchViewFirstExpand == null || TextUtils.isEmpty(searchKeyword)
                return true
            }

            // Collapsing clears the filter, cancels any pending delayed search, and immediately
            // reloads the full list.
            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                searchKeyword = ""
                searchHandler.removeMessages(SEARCH_MESSAGE)
                searchHandler.sendMessage(searchHandler.obtainMessage(SEARCH_MESSAGE, searchKeyword))
                return true
            }
        })

        // Restores an active search after recreation. setQuery sends the same keyword, so
        // onQueryTextChange returns early without a second reload. Expanding may set the
        // first-expand flag to true, so it is forced to false afterwards.
        if (!TextUtils.isEmpty(searchKeyword)) {
            MenuItemCompat.expandActionView(searchToolbarItem!!)
            searchView.setQuery(searchKeyword, true)
            searchViewFirstExpand = false
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Opens an empty create screen in place of this list, on the back stack, and detaches
        // EntryDetailsFragment from EventBus until onResume.
        if (item.itemId == com.telvofen.time.R.id.action_add) {
            val createTemplateFragment = CreateOrEditTemplateFragment()
            val fm = activity!!.supportFragmentManager
            val transaction = fm.beginTransaction()
            transaction.setCustomAnimations(R.anim.slide_in_in, R.anim.slide_in_out, R.anim.slide_out_in, R.anim.slide_out_out)
            transaction.replace(R.id.fragment, createTemplateFragment, CreateOrEditTemplateFragment.TAG_2)
            transaction.addToBackStack(CreateOrEditTemplateFragment.TAG_2)
            transaction.commit()
            EventBus.getDefault().unregister(activity!!.supportFragmentManager.findFragmentByTag(EntryDetailsFragment::class.java.name))
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * A missing bundle or constraint means no filter, so the empty string is used.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<List<EntryTemplate>> =
            TemplatesLoader(activity!!, args?.getString(ARG_CONSTRAINT) ?: "")

    override fun onLoadFinished(loader: Loader<List<EntryTemplate>>, templates: List<EntryTemplate>) {
        if (entryTemplatesAdapter == null) {
            entryTemplatesAdapter = TemplatesCursorAdapter(activity!!, preferencesManager, templates, searchKeyword)
        } else {
            entryTemplatesAdapter?.setResults(templates, searchKeyword)
        }
        // Restores the selection: for example, saved positions [0, 2] start the action mode with
        // rows 0 and 2 checked. The list is then cleared so later reloads do not start the action
        // mode again.
        if (selectedItemsIndexes!!.size > 0) {
            actionMode = (activity as AppCompatActivity).startSupportActionMode(this)
            entryTemplatesAdapter!!.attachActionMode(actionMode)
            for (position in selectedItemsIndexes!!) {
                entryTemplatesAdapter!!.setItemSelection(position, true)
            }
            selectedItemsIndexes!!.clear()
        }
        lvTemplates!!.adapter = entryTemplatesAdapter
        if(accessTemplatesList) {
            accessTemplatesList = false
        }
    }

    override fun onLoaderReset(loader: Loader<List<EntryTemplate>>) {}

    /**
     * Returning false leaves submit to the SearchView; filtering happens only on text change.
     */
    override fun onQueryTextSubmit(query: String): Boolean = false

    /**
     * Serve for live search over entry templates.
     */
    override fun onQueryTextChange(newSearchKeyword: String): Boolean {
        // Ignores the empty text the SearchView reports while the first-expand flag is set, which
        // avoids a pointless unfiltered reload.
        if (searchViewFirstExpand == true && "" == newSearchKeyword) {
            return false
        }

        // Text that equals the current keyword, such as the value restored by setQuery, changes
        // nothing.
        if (newSearchKeyword == searchKeyword) {
            return false
        }
        searchViewFirstExpand = false
        searchKeyword = newSearchKeyword

        // Each change cancels the pending message and schedules a new one after 600 ms. Typing
        // "abc" quickly therefore restarts the loader once, with "abc".
        searchHandler.removeMessages(SEARCH_MESSAGE)
        searchHandler.sendMessageDelayed(searchHandler.obtainMessage(SEARCH_MESSAGE, newSearchKeyword), 600)
        return true
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        with(entryTemplatesAdapter!!){
            // Outside selection mode a tap picks the template: it is posted in a
            // SaveEntryDataEvent and the back stack is popped to return. In selection mode the tap
            // toggles that row's checkbox instead.
            if (!isSelectionMode) {
                EventBus.getDefault().post(SaveEntryDataEvent(9, getItem(position)))
                val fm = activity!!.supportFragmentManager
                fm.popBackStack()
            } else {
                view.findViewById<CheckBox>(R.id.entry_template_cb).toggle()
            }
        }
    }

    /**
     * Menu titles come from the translation service rather than from the menu resource.
     */
    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        mode.menuInflater.inflate(com.telvofen.time.R.menu.menu_entry_templates_action_mode, menu)

        val menuEdit = menu.findItem(com.telvofen.time.R.id.entry_templates_am_edit)
        menuEdit.title = TranslationService.getTranslation(Translations.MENU_EDIT)

        val menuDelete = menu.findItem(com.telvofen.time.R.id.entry_templates_am_delete)
        menuDelete.title = TranslationService.getTranslation(Translations.MENU_DELETE)
        return true
    }

    /**
     * Decides which actions the current selection allows. With one selected template, edit and
     * delete are both shown unless it is firm-wide, in which case both are hidden. With several,
     * any firm-wide template hides both; otherwise only delete is shown. For example, two personal
     * templates show delete only, and one personal plus one firm-wide template show neither.
     */
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        val isEditable = entryTemplatesAdapter!!.selectedItemsIndexes.size == 1
        if (isEditable) {
            if(ServiceManager.getEntryTemplateService().isEntryTemplateFirmWide(entryTemplatesAdapter!!.selectedItems[0])) {
                menu.findItem(com.telvofen.time.R.id.entry_templates_am_edit).isVisible = false
                menu.findItem(com.telvofen.time.R.id.entry_templates_am_delete).isVisible = false
            } else {
                menu.findItem(com.telvofen.time.R.id.entry_templates_am_edit).isVisible = true
                menu.findItem(com.telvofen.time.R.id.entry_templates_am_delete).isVisible = true
            }
        } else {
            val selectedItemsSize = entryTemplatesAdapter!!.selectedItemsIndexes.size
            var i = 0
            while (i < selectedItemsSize) {
                if (ServiceManager.getEntryTemplateService().isEntryTemplateFirmWide(entryTemplatesAdapter!!.selectedItems[i])) {
                    menu.findItem(com.telvofen.time.R.id.entry_templates_am_edit).isVisible = false
                    menu.findItem(com.telvofen.time.R.id.entry_templates_am_delete).isVisible = false
                    return true
                }
                i++
            }
            menu.findItem(com.telvofen.time.R.id.entry_templates_am_edit).isVisible = false
            menu.findItem(com.telvofen.time.R.id.entry_templates_am_delete).isVisible = true
        }
        return true
    }

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        return when (item.itemId) {
            com.telvofen.time.R.id.entry_templates_am_edit -> {
                val bundle = Bundle()
                val createOrEditTemplateFragment = CreateOrEditTemplateFragment()
                // Edit is offered only for a single selection, so the first selected template is
                // the one edited; it is passed serialized under "template".
                bundle.putSerializable("template", entryTemplatesAdapter!!.selectedItems[0])
                createOrEditTemplateFragment.arguments = bundle

                val fm = activity!!.supportFragmentManager
                val transaction = fm.beginTransaction()
                transaction.setCustomAnimations(R.anim.slide_in_in, R.anim.slide_in_out, R.anim.slide_out_in, R.anim.slide_out_out)
                transaction.replace(R.id.fragment, createOrEditTemplateFragment, CreateOrEditTemplateFragment.TAG_2)
                transaction.addToBackStack(CreateOrEditTemplateFragment.TAG_2)
                transaction.commit()
                // Detaches EntryDetailsFragment as the add path does, then finishes the action
                // mode, which turns selection off.
                EventBus.getDefault().unregister(activity!!.supportFragmentManager.findFragmentByTag(EntryDetailsFragment::class.java.name))
                mode.finish()
                true
            }
            com.telvofen.time.R.id.entry_templates_am_delete -> {
                val deleteDialog = YesNoDialog()
                // The plural message is used when more than one template is selected.
                deleteDialog.setMessage(TranslationService.getTranslation(if (entryTemplatesAdapter!!.selectedItems.size > 1) Translations.DELETE_TEMPLATES else Translations.DELETE_TEMPLATE))
                deleteDialog.setPositiveCaption(TranslationService.getTranslation(Translations.BTN_DELETE_CAPTION))
                deleteDialog.setNegativeCaption(TranslationService.getTranslation(Translations.BTN_CANCEL_CAPTION))
                deleteDialog.setPositiveListener(deleteTemplatesListener)
                // The tag must match the lookup in onCreate so the listener can be reattached
                // after recreation.
                deleteDialog.showAllowingStateLoss(activity!!.supportFragmentManager, LDialogFragment.TAG.DELETE_TEMPLATES_DIALOG.name)
                true
            }
            else -> false
        }
    }

    /**
     * Turns off selection in the adapter and drops the reference, so the delete listener's finish
     * call does nothing if the mode has already ended.
     */
    override fun onDestroyActionMode(mode: ActionMode) {
        entryTemplatesAdapter!!.setSelectable(false)
        actionMode = null
    }

    /**
     * Starts the action mode and selects the pressed row; returning true consumes the press, so
     * onItemClick is not also called.
     */
    override fun onItemLongClick(parent: AdapterView<*>, view: View, position: Int, id: Long): Boolean {
        actionMode = (activity as AppCompatActivity).startSupportActionMode(this)
        entryTemplatesAdapter!!.attachActionMode(actionMode)
        entryTemplatesAdapter!!.setItemSelection(position, true)
        return true
    }

    @Suppress("UNUSED_PARAMETER")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun on(event: SynchronizationCompleteEvent) {
        // Reloads with the current keyword only while resumed; otherwise the restart in onResume
        // covers it.
        if(isResumed) {
            val bundle = Bundle()
            bundle.putString(ARG_CONSTRAINT, searchKeyword)
            loaderManager.restartLoader(LoaderIDs.TEMPLATES_LOADER.ordinal, bundle, this@TemplatesListFragment)
        }
    }

    companion object {
        val TAG: String = TemplatesListFragment::class.java.name
        /**
         * Saved-state key for the selected row positions.
         */
        private const val ARG_SELECTED_ITEMS = "selected_items"
        /**
         * Key shared by saved state and loader arguments for the search keyword.
         */
        private const val ARG_CONSTRAINT = "constraint"
        /**
         * Every search message uses this code, so removeMessages cancels any pending search.
         */
        private const val SEARCH_MESSAGE = 0
    }
}
