/*
 * Lets the user pick a timekeeper from a searchable, paged list and, when the pick differs from
 * the stored one, runs an account-data loader behind a blocking progress dialog before closing the
 * activity. Search pages from TimekeeperLoader arrive in onLoadFinished, lose any items the
 * adapter marks as recently used, and are appended to the adapter's existing search items. A child
 * click restarts the REGISTRATION_LOADER with the chosen timekeeper, and the loader reports status
 * through updateProgress. When that loader delivers, registerCallback dismisses the dialog, shows
 * any error text and finishes the activity. onSaveInstanceState records whether the loader was
 * started, and onActivityCreated uses that to reattach the dialog and callback after recreation.
 */
package com.telvofen.time.ui.fragment

import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.ExpandableListView
import android.widget.Toast
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import com.telvofen.time.core.model.DataWrapper
import com.telvofen.time.core.model.RegistrationRequest
import com.telvofen.time.core.model.entity.Timekeeper
import com.telvofen.time.core.model.entity.Validation
import com.telvofen.time.core.translations.TranslationService
import com.telvofen.time.core.translations.Translations
import com.telvofen.time.loader.AccountDataLoader
import com.telvofen.time.loader.LoaderIDs
import com.telvofen.time.loader.TimekeeperLoader
import com.telvofen.time.model.SearchObject
import com.telvofen.time.model.SearchValidation
import com.telvofen.time.service.BaseValidationService
import com.telvofen.time.synchronization.AbstractSynchronizationLoader
import com.telvofen.time.synchronization.EntitiesCreatorServiceImpl
import com.telvofen.time.ui.dialog.lsupport.LDialogFragment
import com.telvofen.time.ui.dialog.lsupport.ProgressLDialog
import com.telvofen.time.ui.model.AccountDataLoaderResult
import com.telvofen.time.ui.view.Progressable

class TimekeeperCursorFragment : ValidationCursorFragment<Timekeeper>(), Progressable {

    private var progressLDialog: ProgressLDialog? = null

    /**
     * Builds the registration loader from the "timekeeper", "params" and "progress" bundle keys
     * that onChildClick writes, and turns its result into closing the activity.
     */
    private val registerCallback: LoaderManager.LoaderCallbacks<AccountDataLoaderResult> = object : LoaderManager.LoaderCallbacks<AccountDataLoaderResult> {
        override fun onCreateLoader(id: Int, args: Bundle?): Loader<AccountDataLoaderResult> {
            // A null bundle gives a request with no timekeeper and an empty filter array.
            val timekeeper = args?.getSerializable("timekeeper") as Timekeeper?
            val dataFilters = args?.getIntArray("params")
                    ?: IntArray(0)
            val request = RegistrationRequest()
            if (timekeeper != null) {
                request.timekeeper = timekeeper.identifier
            }
            val loader = AccountDataLoader(activity, preferencesManager, serverCapabilitiesProvider, tokenRefresher, request, *dataFilters)
            // Progress is wired only when the bundle asks for it; onChildClick always does, so the
            // dialog gets status updates.
            if (args != null && args.getBoolean("progress", false)) {
                loader.setProgressable(this@TimekeeperCursorFragment)
            }
            return loader
        }

        // A null result is ignored, which leaves the dialog open and the activity running.
        override fun onLoadFinished(loader: Loader<AccountDataLoaderResult>, data: AccountDataLoaderResult?) {

            if (data != null) {
                val ex = data.exception
                // Posting defers the dialog dismissal, a fragment transaction, until after
                // onLoadFinished returns, since LoaderManager rejects fragment transactions made
                // inside that callback.
                Handler().post(object : Runnable {
                    override fun run() {
                        progressLDialog?.dismiss()

                        // The toast appears only for a non-empty message, but the activity
                        // finishes in every case, with or without an exception.
                        if (ex != null && !TextUtils.isEmpty(ex.message))
                            Toast.makeText(activity, ex.message, Toast.LENGTH_SHORT).show()

                        activity?.finish()
                    }
                })
            }
        }

        override fun onLoaderReset(load: Loader<AccountDataLoaderResult>) {}
    }

    override val loaderId: Int
        get() = 0

    override val loader: Loader<DataWrapper<List<Timekeeper>>>
        get() {
            // A new loader is built on each read and captures whatever searchKeyword holds at that
            // moment.
            val loader: Loader<*> = TimekeeperLoader(requireContext(), preferencesManager, tokenRefresher, searchKeyword)
            @Suppress("UNCHECKED_CAST")
            return loader as Loader<DataWrapper<List<Timekeeper>>>
        }

    /**
     * Each read returns a fresh service whose idExists always answers false.
     */
    override val service: BaseValidationService
        get() = object : BaseValidationService {
            override fun idExists(pk: String?): Boolean {
                return false
            }
        }

    /**
     * Appends one result page to the list. Example: the adapter holds 20 items and a page of 10
     * arrives, 2 of them recently used; searchPageNumber goes up by one and the adapter ends with
     * 28 items.
     */
    override fun onLoadFinished(loader: Loader<DataWrapper<List<Validation>>>, wrapper: DataWrapper<List<Validation>>) {
        @Suppress("UNCHECKED_CAST")
        val timekeepers = wrapper.data as List<Timekeeper>? ?: listOf()

        val filteredByRecentItems = timekeepers.toMutableList<Validation>()

        if (!timekeepers.isEmpty()) {
            // The page number advances only for a non-empty page, so an empty page leaves the same
            // page to be asked for again.
            searchPageNumber++
        }

        // Remove any items also if recently used.
        val recentlyUsedItems = validationCursorAdapter?.recentlyUsedItems
        if (recentlyUsedItems != null) {
            // removeAll matches by equals, so recently used items count as duplicates only if
            // Validation equality says so.
            filteredByRecentItems.removeAll(recentlyUsedItems)
        }

        val combinedTimekeepers = ArrayList<Validation>()
        val previousTimekeepers = validationCursorAdapter?.searchItems ?: emptyList()
        combinedTimekeepers.addAll(previousTimekeepers)
        combinedTimekeepers.addAll(filteredByRecentItems)
        validationCursorAdapter?.searchItems = combinedTimekeepers

        // The footer is hidden and loading is cleared whatever the page held, including an empty
        // one.
        footer.visibility = View.GONE
        loading = false

        // Tests only this page after filtering, so showNoResults runs even when earlier pages
        // already filled the list.
        if (filteredByRecentItems.isEmpty()) {
            showNoResults()
        }
    }

    /**
     * A single condition: timekeeper field key, containing the current searchKeyword.
     */
    override val searchObject: SearchObject
        get() {
            val searchValidation = SearchValidation()
            searchValidation.fieldKey = EntitiesCreatorServiceImpl.FieldKeyType.TIMEKEEPER.value
            searchValidation.contains = searchKeyword
            val searchObject = SearchObject(arrayOf(searchValidation))
            searchObject.searchType = SearchObject.SearchType.TIMEKEEPER
            return searchObject
        }

    override val selectedValidationPk: String
        get() = preferencesManager.timekeeperId

    override fun getTitle(): String =
        TranslationService.getTranslation(Translations.SELECT_TK)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (savedInstanceState != null && savedInstanceState.getBoolean(STATE_LOADER_RUNNING)) {
            // Reuses the dialog shown under the same tag in onChildClick, which the fragment
            // manager restored.
            progressLDialog = requireActivity().supportFragmentManager.findFragmentByTag(LDialogFragment.TAG.PROGRESS_DIALOG.name) as ProgressLDialog?

            val loaderManager = LoaderManager.getInstance(this)
            val syncLoader = loaderManager.getLoader<Any>(LoaderIDs.REGISTRATION_LOADER.ordinal)
            if (syncLoader != null) {
                @Suppress("UNCHECKED_CAST")
                val updateLoader = syncLoader as AbstractSynchronizationLoader<AccountDataLoaderResult>
                updateLoader.setProgressable(this)
                // initLoader with an id that already exists keeps the running loader and only
                // attaches registerCallback, so its result still closes the activity.
                loaderManager.initLoader(updateLoader.id, null, registerCallback)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        val loaderManager = LoaderManager.getInstance(this)
        val accountDataLoader = loaderManager.getLoader<Loader<DataWrapper<AccountDataLoaderResult>>>(LoaderIDs.REGISTRATION_LOADER.ordinal)

        if (accountDataLoader != null && accountDataLoader.isStarted) {
            // If the registration loader is running and preferences already report a registration,
            // the activity is closed without waiting for the callback.
            if (preferencesManager.isRegistered) {
                activity?.finish()
            }
        }
    }

    override fun onChildClick(parent: ExpandableListView, v: View, groupPosition: Int, childPosition: Int, id: Long): Boolean {

        // The cast is non-null, so a missing child throws here.
        val timekeeper = validationCursorAdapter?.getChild(groupPosition, childPosition) as Timekeeper
        // Choosing the stored timekeeper, case-insensitively, closes without reloading anything.
        if (timekeeper.primaryKey.equals(selectedValidationPk, ignoreCase = true)) {
            activity?.finish()
            return true
        }

        val pd = ProgressLDialog()
        pd.setTitle(TranslationService.getTranslation(Translations.CHANGING_TIMEKEEPER))
        pd.setInitialStatus(TranslationService.getTranslation(Translations.CLEANING_DATA))
        // Not cancelable, so the user cannot dismiss it while data is being replaced; only
        // registerCallback dismisses it.
        pd.isCancelable = false
        pd.show(requireActivity().supportFragmentManager, LDialogFragment.TAG.PROGRESS_DIALOG.name)

        progressLDialog = pd

        val args = Bundle()
        args.putSerializable("timekeeper", timekeeper)
        args.putBoolean("progress", true)
        // A fixed filter array is passed through to AccountDataLoader as its data filters.
        args.putIntArray("params", intArrayOf(10, 5, 7, 9, 1))

        // restartLoader drops any earlier registration loader, and forceLoad starts the new one
        // straight away.
        LoaderManager.getInstance(this).restartLoader(LoaderIDs.REGISTRATION_LOADER.ordinal,
                args, registerCallback).forceLoad()
        return true
    }

    /**
     * Can be called off the main thread, so the dialog is updated through runOnUiThread; the
     * progress value is not used, only the status text.
     */
    override fun updateProgress(status: String, progress: Int) {
        val activity = activity
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                progressLDialog?.updateStatus(status)
            }
        })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val loaderManager = LoaderManager.getInstance(this)
        val accountDataLoader = loaderManager.getLoader<Loader<DataWrapper<AccountDataLoaderResult>>>(LoaderIDs.REGISTRATION_LOADER.ordinal)
        // Stored as true only while the registration loader exists and is started;
        // onActivityCreated reads this back.
        outState.putBoolean(STATE_LOADER_RUNNING, accountDataLoader != null && accountDataLoader.isStarted)
    }

    companion object {
        val TAG = TimekeeperCursorFragment::class.java.name

        private const val STATE_LOADER_RUNNING = "loader_running"
    }

}
