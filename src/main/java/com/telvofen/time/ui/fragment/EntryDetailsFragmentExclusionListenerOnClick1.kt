/*
 * Handles a click in the capture exclusion dialog: it applies an include or exclude choice to the
 * selected proposed entries, then reloads the owning EntryDetailsFragment and schedules a one-time
 * sync.
 */
package com.telvofen.time.ui.fragment

import android.content.DialogInterface

import com.telvofen.time.core.model.entity.ProposedEntry
import com.telvofen.time.service.ServiceManager
import com.telvofen.time.synchronization.SyncWorkerScheduler

internal class EntryDetailsFragmentExclusionListenerOnClick1(
	private val listener: EntryDetailsFragment.ExclusionListener,
	private val selected: List<ProposedEntry>,
	private val which: Int
) : DialogInterface.OnClickListener {
	override fun onClick(dialogInterface: DialogInterface, index: Int) {
		dialogInterface.dismiss()
		// Ends selection mode and sets captureForceReload before the service call, so both are in
		// place when restartLoader runs afterwards.
		listener.entryDetailsFragment.captureActionMode?.finish()
		listener.entryDetailsFragment.captureForceReload = true
		
		// The value fixed at construction decides this, not the clicked index: which == 1
		// excludes, and any other value passes false.
		val excludeValue = which == 1
		ServiceManager.getProposedEntryService().excludeCapturedEntries(
			selected,
			excludeValue,
			listener.entryDetailsFragment.preferencesManager.timekeeperId
		)
		listener.entryDetailsFragment.restartLoader()
		SyncWorkerScheduler.scheduleOneTimeSync(listener.entryDetailsFragment.activity!!,
			listener.entryDetailsFragment.preferencesManager)
	}
}
