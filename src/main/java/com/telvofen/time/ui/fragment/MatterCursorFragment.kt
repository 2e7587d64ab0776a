/*
 * Shows a searchable, grouped list of matters to pick from, optionally limited to one client
 * passed in the arguments. The client is read in onCreate and then used by the search object, the
 * loader and the menu. Picking a row posts a SaveEntryDataEvent on the default EventBus and pops
 * the back stack. When a client is set and temporary entries are allowed, an add action opens a
 * dialog whose submit creates a temporary matter and finishes the same way. The dialog's tag is
 * saved so that, after recreation, the surviving dialog gets its submit listener again.
 */
package com.telvofen.time.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView

import androidx.loader.content.Loader

import com.telvofen.time.R
import com.telvofen.time.adapter.MatterCursorAdapter
import com.telvofen.time.adapter.ValidationCursorAdapter
import com.telvofen.time.core.model.DataWrapper
import com.telvofen.time.core.model.entity.Client
import com.telvofen.time.core.model.entity.Matter
import com.telvofen.time.core.model.entity.Validation
import com.telvofen.time.core.settings.SettingsService
import com.telvofen.time.core.translations.TranslationService
import com.telvofen.time.core.translations.Translations
import com.telvofen.time.loader.LoaderIDs
import com.telvofen.time.loader.MatterLoader
import com.telvofen.time.model.SearchObject
import com.telvofen.time.model.SearchValidation
import com.telvofen.time.service.BaseValidationService
import com.telvofen.time.service.ServiceManager
import com.telvofen.time.synchronization.EntitiesCreatorServiceImpl
import com.telvofen.time.ui.dialog.lsupport.LDialogFragment
import com.telvofen.time.ui.dialog.lsupport.NewTempValidationDialog
import com.telvofen.time.ui.event.SaveEntryDataEvent

import org.greenrobot.eventbus.EventBus

class MatterCursorFragment : ValidationCursorFragment<Matter>() {

    /**
     * Set only from arguments in onCreate; while null, the search is not narrowed and the add
     * action stays hidden.
     */
    private var client: Client? = null
    /**
     * Remains null until the add dialog is first shown; kept in saved state so onCreateView can
     * find that dialog again.
     */
    private var mAddMatterDialogTag: String? = null

    /**
     * Builds one validation on the matter field with the current keyword; with a client set, its
     * identifier goes into list so results are narrowed to that client.
     */
    override val searchObject: SearchObject get() {

        val v: SearchValidation = SearchValidation()
        v.fieldKey = EntitiesCreatorServiceImpl.FieldKeyType.MATTER.value
        v.contains = searchKeyword
        val client = this.client
        if (client != null) {
            v.list = client.identifier
        }

        val obj = SearchObject(arrayOf(v))
        obj.searchType = SearchObject.SearchType.MATTER
        return obj
    }

    override val service: BaseValidationService get() {
        return ServiceManager.getMatterService()
    }

    override val loaderId: Int get() {
        return LoaderIDs.MATTER_LOADER.ordinal
    }

    /**
     * Creates a new MatterLoader from the current client and keyword on each read; the cast only
     * retypes it to the generic loader the base class expects.
     */
    override val loader: Loader<DataWrapper<List<Matter>>> get() {

        return MatterLoader(
            activity!!, this.client, searchKeyword
        ) as Loader<DataWrapper<List<Matter>>>
    }

    /**
     * Pk of the already chosen matter from the arguments; the adapter gets an empty string when it
     * is absent.
     */
    override val selectedValidationPk: String? get() {
        val args = arguments
        return args?.getString("validation_pk")
    }

    override fun getTitle(): String? {
        return TranslationService.getTranslation(Translations.MENU_CHOOSE_MATTER)
    }

    /**
     * Client must be set here, before the menu, loader and search getters read it; a serializable
     * of another type under ARG_CLIENT fails the cast.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val bundle = arguments
        if (bundle != null) {
            val clientObj = bundle.getSerializable(ARG_CLIENT)
            if (clientObj != null) {
                val client = clientObj as Client
                this.client = client
            }
        }
    }

    /**
     * Widens the base match: with keyword "acme", a matter whose own fields miss still passes if
     * its client is named "Acme Ltd". The client id is passed through mIdFormatter first, so the
     * keyword is compared with the formatted id. Matters without a client use the base check
     * alone.
     */
    override fun isValidValidationFromSearchResult(validation: Validation): Boolean {

        // A matter also matches when its client's id or name matches the keyword
        if (validation is Matter) {
            val matter = validation
            val client = matter.client
            if (client != null) {
                val id = mIdFormatter.format(client.identifier)
                val name = client.name
                return super.isValidValidationFromSearchResult(validation) || id.contains(
                    searchKeyword, ignoreCase = true
                ) || name.contains(
                    searchKeyword, ignoreCase = true
                )
            }
        }

        return super.isValidValidationFromSearchResult(validation)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val rootView = super.onCreateView(inflater, container, savedInstanceState)

        // Only on recreation: a saved tag leads to the dialog in childFragmentManager, which is
        // given the listener again.
        if (savedInstanceState != null) {
            mAddMatterDialogTag = savedInstanceState.getString(ARG_ADD_MATTER_DIALOG_TAG)
            if (mAddMatterDialogTag != null) {
                val dialog = childFragmentManager.findFragmentByTag(mAddMatterDialogTag) as NewTempValidationDialog?
                if (dialog != null) {
                    dialog.setFormSubmitListener(mOnCreateTempValidationListener)
                }
            }
        }

        return rootView
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Written before super so the tag goes into the same bundle as the base class state.
        outState.putString(ARG_ADD_MATTER_DIALOG_TAG, mAddMatterDialogTag)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_temp_validation, menu)
        val addAction = menu.findItem(R.id.action_add)
        addAction.title =
            TranslationService.getTranslation(Translations.MENU_ADD)

        // Hides add when no client exists to own the new matter, when settings disable temporary
        // validations, or when the caller passed ARG_DISABLE_TEMP; arguments must be non-null
        // here.
        if (this.client == null || SettingsService.tempValidationsDisabled()
            || arguments!!.getBoolean(ARG_DISABLE_TEMP, false)
        ) {
            addAction.isVisible = false
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_add -> {
                val editTextDialog = NewTempValidationDialog()
                editTextDialog.title = TranslationService.getTranslation(Translations.TEMPORARY_MATTER_CAPTION)
                editTextDialog.setFormSubmitListener(mOnCreateTempValidationListener)
                editTextDialog.showAllowingStateLoss(
                    childFragmentManager, NewTempValidationDialog.TAG
                )
                // Recorded so a later onSaveInstanceState keeps the tag for onCreateView.
                mAddMatterDialogTag = NewTempValidationDialog.TAG
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Used by both new and re-attached dialogs; client is non-null because the add action only
     * shows with a client. If createTempMatter returns null, nothing is posted and the picker
     * stays open.
     */
    private val mOnCreateTempValidationListener =
        object : LDialogFragment.DialogFormSubmitAdapter() {

            override fun onSubmit(name: String) {
                val matter =
                    ServiceManager.getMatterService().createTempMatter(name, client!!)
                if (matter != null) {
                    EventBus.getDefault().post(SaveEntryDataEvent(2, matter))
                    LOG.info("Temp matter created: $name")
                    activity!!.supportFragmentManager.popBackStack()
                }
            }
        }

    override fun onChildClick(
        parent: ExpandableListView,
        v: View,
        groupPosition: Int,
        childPosition: Int,
        id: Long
    ): Boolean {
        // Reads the child at the clicked group and child position; with no adapter or no matter
        // there, it logs and leaves the click unhandled.
        val matter = validationCursorAdapter?.getChild(groupPosition, childPosition) as Matter?
        if (matter == null) {
            LOG.error("Matter is null")
            return false
        }

        // Same event and back-stack pop as the temporary-matter path, so callers handle picked and
        // created matters alike.
        EventBus.getDefault().post(SaveEntryDataEvent(2, matter))
        activity?.supportFragmentManager?.popBackStack()
        return true
    }

    /**
     * Group headers in order are recently used, then search results; the results and searchItems
     * lists are copied into new mutable lists for the adapter.
     */
    override fun getValidationCursorAdapter(results: List<Matter>): ValidationCursorAdapter {
        return MatterCursorAdapter(
            activity!!, service,
            arrayOf(
                TranslationService.getTranslation(Translations.RECENTLY_USED),
                TranslationService.getTranslation(Translations.SEARCH_RESULTS)
            ),
            results.toMutableList(), searchItems.toMutableList(), selectedValidationPk ?: "", searchKeyword
        )
    }

    companion object {

        val TAG = MatterCursorFragment::class.java.name

        /**
         * Argument key for the serializable Client read in onCreate.
         */
        const val ARG_CLIENT = "client"

        private const val ARG_ADD_MATTER_DIALOG_TAG = "addMatterDialogTag"
        /**
         * Argument key; true hides the add action even when a client is set.
         */
        const val ARG_DISABLE_TEMP = "disabletemp"
    }

}
