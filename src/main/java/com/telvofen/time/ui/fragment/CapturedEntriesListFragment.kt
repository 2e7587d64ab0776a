/*
 * Shows the captured entries in a list so the user can pick one existing entry to merge a set of
 * proposed entries into. The proposed entry ids come from saved state or the fragment arguments
 * and are saved again across recreation. Each resume restarts a loader whose result fills a lazily
 * created adapter. Tapping a row asks for confirmation, merges the proposed entries into the
 * tapped entry, schedules a one-time sync and then finishes the host activity.
 */
package com.telvofen.time.ui.fragment

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import com.telvofen.time.R
import com.telvofen.time.adapter.EntriesCursorAdapter
import com.telvofen.time.core.model.entity.Entry
import com.telvofen.time.core.provider.ServerCapabilitiesDataProvider
import com.telvofen.time.core.provider.ServerCapabilitiesProvider
import com.telvofen.time.core.translations.TranslationService
import com.telvofen.time.core.translations.Translations
import com.telvofen.time.core.utils.PreferencesManager
import com.telvofen.time.loader.CapturedEntriesLoader
import com.telvofen.time.loader.LoaderIDs
import com.telvofen.time.service.ServiceManager
import com.telvofen.time.synchronization.SyncWorkerScheduler
import com.telvofen.time.ui.dialog.lsupport.LDialogFragment
import com.telvofen.time.ui.dialog.lsupport.WarningDialog
import com.telvofen.time.ui.dialog.lsupport.YesNoDialog

class CapturedEntriesListFragment : BaseFragment(),
    LoaderManager.LoaderCallbacks<List<Entry>>, AdapterView.OnItemClickListener {

    /**
     * Created on the first load result and reused afterwards; it lives on the fragment, so it
     * outlives a recreated ListView.
     */
    private var entriesAdapter: EntriesCursorAdapter<Entry>? = null
    private var entriesLv: ListView? = null

    private lateinit var preferencesManager: PreferencesManager
    private lateinit var serverCapabilitiesProvider: ServerCapabilitiesProvider

    // ids of proposed entries used for entry merge
    private var proposedEntryIds: ArrayList<String?>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferencesManager = PreferencesManager(activity)
        serverCapabilitiesProvider = ServerCapabilitiesDataProvider(preferencesManager)
        // Saved state wins over arguments, so ids restored after recreation are not replaced by
        // the original arguments.
        if (savedInstanceState != null) {
            proposedEntryIds = savedInstanceState
                .getStringArrayList(ARG_PROPOSED_ENTRY_IDS)
        } else if (arguments != null) {
            proposedEntryIds = arguments
                ?.getStringArrayList(ARG_PROPOSED_ENTRY_IDS)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // The layout's root view must be a ListView, otherwise this cast throws.
        entriesLv = inflater
            .inflate(R.layout.fragment_captured_entries_list, container, false) as ListView
        entriesLv!!.onItemClickListener = this

        return entriesLv
    }

    override fun onResume() {
        super.onResume()
        // Restarting rather than initialising forces a fresh query on every resume, so entries
        // changed elsewhere are shown when the user returns.
        loaderManager.restartLoader(LoaderIDs.CAPTURED_ENTRIES_LOADER.ordinal, null, this)
    }

    public override fun onStop() {
        super.onStop()
        // The adapter is kept after closing; the next load result is handed to it through
        // setResults.
        if (null != entriesAdapter) {
            entriesAdapter!!.close()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The literal matches ARG_PROPOSED_ENTRY_IDS, which is what lets onCreate read the ids
        // back.
        outState.putStringArrayList("proposedEntryIds", proposedEntryIds)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<List<Entry>> {
        // The captured entries are loaded from the start date exposed by TimesheetFragment.
        return CapturedEntriesLoader.newInstance(activity!!, TimesheetFragment.getStartDate())
    }

    override fun onLoadFinished(loader: Loader<List<Entry>>, results: List<Entry>) {
        if (entriesAdapter == null) {
            entriesAdapter = EntriesCursorAdapter(
                activity!!, preferencesManager, serverCapabilitiesProvider,
                results
            )
            entriesAdapter!!.setDataCategory(0)
            entriesLv?.adapter = entriesAdapter
        } else {
            entriesAdapter!!.setResults(results)
            // After the view is recreated, the new ListView has no adapter, so the surviving
            // adapter is attached again here.
            if (entriesLv?.adapter !== entriesAdapter) {
                entriesLv?.adapter = entriesAdapter
            }
        }
    }

    override fun onLoaderReset(loader: Loader<List<Entry>>) {}

    override fun getTitle(): String? {
        return TranslationService.getTranslation(Translations.MENU_ADD_TO_EXISTING_ENTRY)
    }

    /**
     * Confirms with a dialog before merging, because the merge changes the tapped entry.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val dialog = YesNoDialog()
        dialog.setMessage(TranslationService.getTranslation(Translations.APPLY_TO_SELECTED_ENTRY))
        dialog.setPositiveCaption(TranslationService.getTranslation(Translations.BTN_OK_CAPTION))
        dialog.setNegativeCaption(TranslationService.getTranslation(Translations.BTN_CANCEL_CAPTION))
        dialog.setPositiveListener(object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                dialog.dismiss()
                // get proposed entries by id
                val proposedEntries = ServiceManager.getProposedEntryService()
                    .getProposedEntriesForIds(proposedEntryIds)
                // When no proposed entries are found, both the merge and the sync are skipped, but
                // the activity still finishes below.
                if (proposedEntries.size > 0) {
                    // merge external and local entries logic
                    val singleInterval = serverCapabilitiesProvider
                        .getServerCapabilitiesData()!!.isSingleInterval
                    ServiceManager.getEntryService().mergeEntryWithProposedEntries(
                        activity, entriesAdapter!!.getItem(position),
                        proposedEntries, singleInterval
                    )
                    // A one-time sync is scheduled so the merged entry is sent without waiting for
                    // a periodic run.
                    SyncWorkerScheduler.scheduleOneTimeSync(activity!!, preferencesManager)
                }
                // If a dialog with the amount-corrected tag is present, finishing is postponed
                // until its first button is tapped, so the user can read it first.
                val warningDialog = activity!!.supportFragmentManager.findFragmentByTag(
                    LDialogFragment.TAG.ENTRY_AMOUNT_CORRECTED_DIALOG.name
                ) as WarningDialog?
                if (warningDialog != null) {
                    warningDialog.getButton(0)
                        .setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                warningDialog.dismiss()
                                // The fragment may already be detached when the button is tapped,
                                // in which case activity is null and nothing happens.
                                if (activity != null) {
                                    activity?.finish()
                                }
                            }
                        })
                } else {
                    if (activity != null) {
                        activity?.finish()
                    }
                }
            }
        })
        // The tag identifies this confirmation dialog in the activity's fragment manager.
        dialog.show(
            activity!!.supportFragmentManager,
            LDialogFragment.TAG.ADD_PROPOSED_ENTRIES_TO_EXISTING_ENTRY_DIALOG.name
        )
    }

    companion object {
        val TAG: String = CapturedEntriesListFragment::class.java.simpleName

        /**
         * The same key is used both for the launch arguments and for the saved instance state.
         */
        const val ARG_PROPOSED_ENTRY_IDS = "proposedEntryIds"
    }
}
