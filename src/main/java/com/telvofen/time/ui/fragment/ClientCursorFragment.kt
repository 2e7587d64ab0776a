/*
 * Lets the user pick a client from a searchable expandable list, or create a temporary client, and
 * returns the pick by posting a SaveEntryDataEvent on EventBus before popping the back stack. The
 * searchObject, service, loaderId and loader overrides give the inherited list machinery its
 * client-specific parts, each built from the current searchKeyword. The add dialog's tag is kept
 * in saved state so that, after recreation, onCreateView can find that dialog again and reattach
 * the submit listener.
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
import com.telvofen.time.core.model.DataWrapper
import com.telvofen.time.core.model.entity.Client
import com.telvofen.time.core.settings.SettingsService
import com.telvofen.time.core.translations.TranslationService
import com.telvofen.time.core.translations.Translations
import com.telvofen.time.loader.ClientLoader
import com.telvofen.time.loader.LoaderIDs
import com.telvofen.time.model.SearchObject
import com.telvofen.time.model.SearchValidation
import com.telvofen.time.service.BaseValidationService
import com.telvofen.time.service.ServiceManager
import com.telvofen.time.synchronization.EntitiesCreatorServiceImpl
import com.telvofen.time.ui.dialog.lsupport.LDialogFragment
import com.telvofen.time.ui.dialog.lsupport.NewTempValidationDialog
import com.telvofen.time.ui.event.SaveEntryDataEvent

import org.greenrobot.eventbus.EventBus

class ClientCursorFragment : ValidationCursorFragment<Client>() {

	/**
	 * Stays null until the add dialog is shown. It is saved in onSaveInstanceState and restored in
	 * onCreateView, where a non-null value causes the listener to be reattached.
	 */
	private var mAddClientDialogTag: String? = null
	
	/**
	 * Each read builds a new search with one "contains" check on the client field key, using the
	 * current searchKeyword, and marks it as a CLIENT search.
	 */
	override val searchObject: SearchObject get() {
		val sv = SearchValidation()
		sv.fieldKey = EntitiesCreatorServiceImpl.FieldKeyType.CLIENT.value
		sv.setContains(searchKeyword)
		val so = SearchObject(arrayOf(sv))
		so.setSearchType(SearchObject.SearchType.CLIENT)
		return so
	}

	override val service: BaseValidationService get() {
		return ServiceManager.getClientService()
	}

	override val loaderId: Int get() {
		return LoaderIDs.CLIENT_LOADER.ordinal
	}

	override val loader: Loader<DataWrapper<List<Client>>> get() {			
		// Each read creates a new ClientLoader for the current keyword; activity!! throws if the
		// fragment is not attached.
		return ClientLoader(activity!!, searchKeyword) as Loader<DataWrapper<List<Client>>>
	}
	
	/**
	 * Returns null when the fragment was created without arguments.
	 */
	override val selectedValidationPk: String? get() {
		return if (arguments != null) arguments!!.getString(
			"validation_pk"
		) else null
	}

	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		inflater.inflate(R.menu.menu_temp_validation, menu)
		val addItem = menu.findItem(R.id.action_add)
		addItem.title = TranslationService.getTranslation(Translations.MENU_ADD)
		
		// The add item is hidden when temporary validations are turned off in settings or when the
		// ARG_DISABLE_TEMP argument is true. Unlike selectedValidationPk, requireArguments throws
		// if no arguments were set.
		if (SettingsService.tempValidationsDisabled() || this.requireArguments()
				.getBoolean(ARG_DISABLE_TEMP, false)
		) {
			addItem.isVisible = false
		}
		super.onCreateOptionsMenu(menu, inflater)
	}
	
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(ARG_ADD_CLIENT_DIALOG_TAG, mAddClientDialogTag)
		super.onSaveInstanceState(outState)
    }

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			R.id.action_add -> {
				val dialog = NewTempValidationDialog()
				dialog.title =
					TranslationService.getTranslation(Translations.TEMPORARY_CLIENT_CAPTION)
				dialog.showAllowingStateLoss(childFragmentManager, NewTempValidationDialog.TAG)
				dialog.setFormSubmitListener(mOnCreateTempValidationListener)
				// The tag is recorded so that a dialog restored after recreation can be found
				// again in onCreateView.
				mAddClientDialogTag = NewTempValidationDialog.TAG
				return true
			}
		}
		return super.onOptionsItemSelected(item)
	}
	
	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		val v = super.onCreateView(inflater, container, savedInstanceState)
		
		if (savedInstanceState != null) {
			mAddClientDialogTag = savedInstanceState.getString(ARG_ADD_CLIENT_DIALOG_TAG)
		}
		
		val tag = mAddClientDialogTag
		// Reattaches the submit listener to a dialog that childFragmentManager restored under the
		// saved tag; if no such dialog exists, the nullable cast leaves nothing to set.
		if (savedInstanceState != null && tag != null) {
			val dialog =
				childFragmentManager.findFragmentByTag(tag) as NewTempValidationDialog?
			dialog?.setFormSubmitListener(mOnCreateTempValidationListener)
		}
		
		return v
	}

	override fun getTitle(): String {
		return TranslationService.getTranslation(Translations.MENU_CHOOSE_CLIENT)
	}

	override fun onChildClick(
		parent: ExpandableListView,
		v: View,
		groupPosition: Int,
		childPosition: Int,
		id: Long
	): Boolean {	
		// The adapter may be null, and the child is cast to a nullable Client. A null result logs
		// an error and returns false, so the click is not consumed.
		val client: Client? = validationCursorAdapter?.getChild(groupPosition, childPosition) as Client?
		if (client == null) {
			LOG.error("Client is null")
			return false
		}
			
		// Sends the chosen client with the same first argument, 1, that the temporary-client path
		// uses, then pops the back stack to leave the picker.
		EventBus.getDefault().post(SaveEntryDataEvent(1, client))
		
		val fm = activity!!.supportFragmentManager
		fm.popBackStack()
		return true
	}
	
	/**
	 * The event is posted and the screen closed only when createTempClient returns a client; on
	 * null nothing else happens. activity?. skips the pop if the fragment is detached.
	 */
	private val mOnCreateTempValidationListener: LDialogFragment.DialogFormSubmitAdapter = object : LDialogFragment.DialogFormSubmitAdapter() {
		override fun onSubmit(name: String) {
			val client = ServiceManager.getClientService().createTempClient(name)
			if (client != null) {
				EventBus.getDefault()
					.post(SaveEntryDataEvent(1, client))
				LOG.info("Temp client created: $name")
				activity?.supportFragmentManager?.popBackStack()
			}
		}
	}

	companion object {
		val TAG: String = ClientCursorFragment::class.java.name
		/**
		 * Callers put this boolean in the arguments to hide the add item.
		 */
		const val ARG_DISABLE_TEMP = "disabletemp"
		private const val ARG_ADD_CLIENT_DIALOG_TAG = "addClientDialogTag"
	}
}
