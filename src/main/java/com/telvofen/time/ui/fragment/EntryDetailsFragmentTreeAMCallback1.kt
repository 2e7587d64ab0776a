/*
 * ActionMode callback for the capture tree of EntryDetailsFragment. It builds translated Add and
 * Delete items, and on click either merges the selected proposed entries into the entry and
 * refreshes the form, or opens a CaptureExclusionDialog that deletes, includes or excludes them.
 * Completed actions restart the fragment's loader and finish the mode. Destroying the mode
 * switches tree selection off.
 */
package com.telvofen.time.ui.fragment

import android.content.DialogInterface
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.view.ActionMode

import com.telvofen.time.core.model.entity.ProposedEntry
import com.telvofen.time.core.translations.TranslationService
import com.telvofen.time.core.translations.Translations
import com.telvofen.time.service.ServiceManager
import com.telvofen.time.ui.R
import com.telvofen.time.ui.dialog.CaptureExclusionDialog
import com.telvofen.time.ui.dialog.lsupport.LDialogFragment
import com.telvofen.time.ui.utils.CaptureUtils

class EntryDetailsFragmentTreeAMCallback1 internal constructor(
	private val entryDetailsFragment: EntryDetailsFragment
) : ActionMode.Callback {

	override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
		actionMode.title =
			TranslationService.getTranslation(Translations.MENU_SELECT_CAPTURED_ENTRIES)

		val inflater = entryDetailsFragment.activity!!.menuInflater
		inflater.inflate(R.menu.menu_entry_capture_more, menu)

		val addCapturesItem = menu.findItem(R.id.add)
		addCapturesItem.title = TranslationService.getTranslation(Translations.MENU_ADD)
		// Add is hidden for a read-only entry, while Delete stays visible.
		addCapturesItem.isVisible = !entryDetailsFragment.readOnlyEntry

		val removeCapturesItem = menu.findItem(R.id.delete_capture)
		removeCapturesItem.title = TranslationService.getTranslation(Translations.MENU_DELETE)

		return true
	}

	override fun onPrepareActionMode(actionMode: ActionMode, menu: Menu): Boolean {
		// Returning false reports that the menu was not changed, so the items stay as
		// onCreateActionMode built them.
		return false
	}

	override fun onActionItemClicked(actionMode: ActionMode, menuItem: MenuItem): Boolean {
		var result = false

		when (menuItem.itemId) {
			R.id.add -> {
				// treeView!! assumes the tree exists here, unlike the delete branch, which checks
				// for null first.
				val selectedPropEntries = entryDetailsFragment.treeView!!.getSelectedValue(
					ProposedEntry::class.java
				) as MutableList<ProposedEntry>
				entryDetailsFragment.addProposedEntriesToEntry(selectedPropEntries)
				// Form fields are refreshed only when a form exists. Client and matter are written
				// only if a client is set; a missing matter is cleared to "" so no stale matter
				// text remains.
				if (entryDetailsFragment.entryForm != null) {

					if (entryDetailsFragment.entry.client != null) {
						entryDetailsFragment.entryForm.getClientLayout().setValue(
							entryDetailsFragment.idNameFormatter.format(
								entryDetailsFragment.entry.client!!.identifier,
								entryDetailsFragment.entry.client!!.name
							)
						)
						if (entryDetailsFragment.entry.matter != null) {
							entryDetailsFragment.entryForm.getMatterLayout().setValue(
								entryDetailsFragment.idNameFormatter.format(
									entryDetailsFragment.entry.matter!!.identifier,
									entryDetailsFragment.entry.matter!!.name
								)
							)
						} else {
							entryDetailsFragment.entryForm.getMatterLayout().setValue("")
						}
					}

					// updateEntryData runs after the narrative is set and before the hours are
					// read back from entry.amount and isCorrection.
					entryDetailsFragment.entryForm!!.narrativeEditText.setText(entryDetailsFragment.entry.narrative)
					entryDetailsFragment.updateEntryData()
					entryDetailsFragment.entryForm!!.hoursLayout.setHours(
						entryDetailsFragment.entry.amount,
						entryDetailsFragment.entry.isCorrection
					)
				}
				entryDetailsFragment.restartLoader()
				actionMode.finish()
				result = true
			}

			R.id.delete_capture -> {
				if (entryDetailsFragment.treeView != null) {
					val selectedPropEntries = entryDetailsFragment.treeView!!.getSelectedValue(
						ProposedEntry::class.java
					)
					// The contact comes from an id that CaptureUtils derives from the selection,
					// and it is passed to the dialog together with the server capabilities.
					val contact = ServiceManager.getContactService().getContactById(
						CaptureUtils.getContactId(
							selectedPropEntries
						)
					)

					val dialog = CaptureExclusionDialog.captureExclusionDialog(
						entryDetailsFragment.serverCapabilitiesProvider, selectedPropEntries, contact
					)
					// The neutral button deletes the selected proposed entries outright, while the
					// positive and negative buttons each get a new ExclusionListener.
					dialog.setNeutralListener(object : DialogInterface.OnClickListener {
						override fun onClick(dialogInterface: DialogInterface, i: Int) {
							dialogInterface.dismiss()
							ServiceManager.getProposedEntryService().deleteProposedEntries(
								selectedPropEntries
							)
							entryDetailsFragment.captureForceReload = true
							entryDetailsFragment.restartLoader()
							actionMode.finish()
						}

					})
					dialog.setPositiveListener(entryDetailsFragment.ExclusionListener())
					dialog.setNegativeListener(entryDetailsFragment.ExclusionListener())
					dialog.showAllowingStateLoss(
						entryDetailsFragment.activity!!.supportFragmentManager,
						LDialogFragment.TAG.DELETE_CAPTURE_ITEM_DIALOG.name
					)
				}
				// Returns true even when treeView is null and no dialog is shown, so the click is
				// still consumed.
				result = true
			}
		}
		return result
	}

	override fun onDestroyActionMode(actionMode: ActionMode) {
		// Calls finish again and turns off tree selection; treeView!! throws if the tree is gone.
		actionMode.finish()
		entryDetailsFragment.treeView!!.setSelectionModeEnabled(false)
	}
}
