/*
 * Shows validations in an expandable list with a recently-used group and a search-results group,
 * and drives both from a search box in the toolbar. The subclass's loader under loaderId fills the
 * adapter on its first result and later replaces the recently-used items with those matching the
 * keyword. The loader under SEARCH_LOADER_ID is a SearchLoader paged by searchPageNumber, and it
 * appends filtered pages to the search results. Typing is debounced through a handler that
 * restarts the first loader, and scrolling to the list's end starts search pages. The loading and
 * onScrollSearch flags keep this to one search request at a time.
 */
package com.telvofen.time.ui.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ExpandableListView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.view.children
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import com.telvofen.time.adapter.ValidationCursorAdapter
import com.telvofen.time.core.exception.ConnectionException
import com.telvofen.time.core.exception.WebServiceException
import com.telvofen.time.core.model.DataWrapper
import com.telvofen.time.core.model.entity.Validation
import com.telvofen.time.core.provider.ServerCapabilitiesDataProvider
import com.telvofen.time.core.provider.ServerCapabilitiesProvider
import com.telvofen.time.core.settings.SettingsService
import com.telvofen.time.core.translations.TranslationService
import com.telvofen.time.core.translations.Translations
import com.telvofen.time.core.utils.DeviceUtils
import com.telvofen.time.core.utils.TelvoFenLoggerFactory
import com.telvofen.time.core.utils.PreferencesManager
import com.telvofen.time.loader.LoaderIDs
import com.telvofen.time.loader.SearchLoader
import com.telvofen.time.model.SearchObject
import com.telvofen.time.service.BaseValidationService
import com.telvofen.time.ui.R
import com.telvofen.time.ui.formatters.IdFormatter
import com.telvofen.time.web.HttpTransport
import com.telvofen.time.web.ITokenRefresher
import com.telvofen.time.web.TokenRefresher
import org.apache.log4j.Logger
import java.lang.ref.WeakReference

/**
 * @param T Type of validation this fragment is supposed to work with.
 */
abstract class ValidationCursorFragment<T : Validation> : BaseFragment(), ExpandableListView.OnChildClickListener,
    LoaderManager.LoaderCallbacks<DataWrapper<List<Validation>>>, SearchView.OnQueryTextListener,
    AbsListView.OnScrollListener {

    /**
     * Null until the first result of the loaderId loader arrives; onValidationsLoaded uses that
     * null to tell the first load from later reloads, and search pages that arrive while it is
     * null are not added anywhere.
     */
    protected var validationCursorAdapter: ValidationCursorAdapter? = null
    protected lateinit var preferencesManager: PreferencesManager
    protected lateinit var serverCapabilitiesProvider: ServerCapabilitiesProvider
    private lateinit var expandableListView: ExpandableListView
    /**
     * Loading indicator shown while a search page loads and hidden again in processLoadedData.
     */
    protected lateinit var footer: LinearLayout
    private var tabs: LinearLayout? = null
    private lateinit var errorFooter: View
    private lateinit var errorFooterTextView: TextView

    /**
     * True while a search page request is in flight; both scroll callbacks check it so a second
     * request does not start before the first finishes.
     */
    protected var loading = false
    /**
     * Next search page to request; reset to 0 by a keyword change, by collapsing with a keyword
     * and by onScroll, and incremented only when a page brings back at least one item.
     */
    protected var searchPageNumber = 0
    private var searchToolbarItem: MenuItem? = null

    /**
     * Kept so the toolbar search can be expanded again when the menu is rebuilt or the state is
     * restored.
     */
    private var searchViewExpanded = false
    /**
     * Null until the search view is first expanded; while true, empty text reported by the view is
     * not treated as a new keyword.
     */
    private var searchViewFirstExpand: Boolean? = null
    /**
     * Restored search results, handed to the adapter when it is created; this class assigns it
     * only in onCreate.
     */
    protected var searchItems: List<T> = emptyList()
    /**
     * Lets onScroll start the first search page; cleared on a keyword change and set again once
     * the recently-used reload has been applied.
     */
    private var onScrollSearch = true

    /**
     * Keyword user typed into the search view.
     */
    protected var searchKeyword = ""

    protected lateinit var tokenRefresher: ITokenRefresher

    /**
     * Formats identifiers before they are matched against the keyword in
     * isValidValidationFromSearchResult.
     */
    protected var mIdFormatter = IdFormatter(SettingsService.validationIdRegex())

    /**
     * Debounces typing: each keystroke replaces the pending SEARCH_MESSAGE, and when the message
     * fires the handler restarts the loaderId loader. The fragment is held by a weak reference so
     * a pending message does not keep it alive, and the restart is skipped once the fragment is
     * collected or no longer added.
     */
    @SuppressLint("HandlerLeak")
    private class OfflineSearchHandler<X : Validation>(validationCursorFragment: ValidationCursorFragment<X>) :
        Handler() {
        private val reference: WeakReference<ValidationCursorFragment<X>>

        override fun handleMessage(msg: Message) {
            val cursorFragment: ValidationCursorFragment<X>? = reference.get()
            if (cursorFragment != null && cursorFragment.isAdded) {
                LoaderManager.getInstance(cursorFragment)
                    .restartLoader(cursorFragment.loaderId, null, cursorFragment.validationLoaderCallbacks)
            }
        }

        init {
            reference = WeakReference<ValidationCursorFragment<X>>(validationCursorFragment)
        }
    }

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates the fragment; set to null in onDestroy, after which keyword changes schedule no
     * load.
     */
    private var offlineSearchHandler: OfflineSearchHandler<T>? = OfflineSearchHandler<T>(this)

    /**
     * The token refresher is created here, before any loader, because onCreateLoader passes it to
     * every SearchLoader.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        preferencesManager = PreferencesManager(activity)
        serverCapabilitiesProvider = ServerCapabilitiesDataProvider(
            preferencesManager
        )
        tokenRefresher = TokenRefresher(
            HttpTransport.getInterface(), preferencesManager,
            serverCapabilitiesProvider
        )
        if (savedInstanceState != null) {
            searchViewExpanded = savedInstanceState.getBoolean(ARG_SEARCH_VIEW_EXPANDED)
            @Suppress("DEPRECATION")
            val holderExtra =
                savedInstanceState.getSerializable(ARG_SEARCH_ITEMS) as? ValidationCursorAdapter.SearchItemsHolder<*>
            // Unchecked cast: the holder's items are taken to be of type T; a missing holder or
            // one of another type gives an empty list.
            searchItems = holderExtra?.searchItems as List<T>? ?: emptyList()
            searchKeyword = savedInstanceState.getString(ARG_CONSTRAINT, "")
            searchPageNumber = savedInstanceState.getInt(ARG_SEARCH_PAGE)
            onScrollSearch = savedInstanceState.getBoolean(ARG_ON_SCROLL_SEARCH)
        }
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        this.tabs = activity?.findViewById(R.id.tabs_layout)
        val view = inflater.inflate(R.layout.fragment_validation_list, container, false)
        expandableListView = view.findViewById(R.id.list)
        var inflater = LayoutInflater.from(activity)
        errorFooter =
            inflater.inflate(R.layout.validation_list_item_error_message, expandableListView, false)
        // Added before the loading footer, so it sits above it at the bottom of the list.
        expandableListView!!.addFooterView(errorFooter)
        // Only the inner container is kept, so hiding it hides the message while the footer row
        // itself stays in the list.
        errorFooter = errorFooter.findViewById(R.id.container)
        errorFooter.visibility = View.GONE
        errorFooterTextView = errorFooter.findViewById(com.telvofen.time.R.id.text_view)

        inflater = LayoutInflater.from(activity)
        footer = inflater.inflate(
            R.layout.layout_validations_list_footer,
            expandableListView,
            false
        ) as LinearLayout

        expandableListView!!.addFooterView(footer)

        expandableListView!!.setOnChildClickListener(this)
        // Consuming every group click keeps the groups expanded as set in onValidationsLoaded.
        expandableListView!!.setOnGroupClickListener { _: ExpandableListView?, _: View?, _: Int, _: Long -> true }
        return view
    }

    protected abstract val loaderId: Int

    override fun onResume() {
        super.onResume()
        // Runs on every resume; after the first time, the result goes through the reload branch of
        // onValidationsLoaded instead of creating a new adapter.
        LoaderManager.getInstance(this).restartLoader(loaderId, null, validationLoaderCallbacks)
    }

    override fun onStop() {
        // The listener is removed before collapsing so onSearchCollapse does not run; the keyword
        // and searchViewExpanded keep their values and the search can be restored later.
        if (searchToolbarItem != null) {
            searchToolbarItem!!.setOnActionExpandListener(null)
            searchToolbarItem!!.collapseActionView()
        }
        super.onStop()
    }

    override fun onDestroy() {
        // Both loaders and any pending debounced search are dropped so none of them reaches the
        // fragment after it is destroyed.
        LoaderManager.getInstance(this).destroyLoader(loaderId)
        LoaderManager.getInstance(this).destroyLoader(SEARCH_LOADER_ID)
        if (offlineSearchHandler != null) {
            offlineSearchHandler!!.removeMessages(SEARCH_MESSAGE)
            offlineSearchHandler = null
        }
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(com.telvofen.time.R.menu.menu_validations, menu)
        searchToolbarItem = menu.findItem(com.telvofen.time.R.id.mi_validation_search)
        searchToolbarItem!!.title = TranslationService.getTranslation(Translations.MENU_SEARCH)
        val searchView = searchToolbarItem!!.actionView as SearchView
        searchView.setOnQueryTextListener(this)
        searchView.queryHint = TranslationService.getTranslation(Translations.MENU_SEARCH)
        searchToolbarItem!!.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                return onSearchExpand()
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                return onSearchCollapse()
            }
        })
        // expandActionView calls onSearchExpand, which sets searchViewFirstExpand to true;
        // setQuery reports the saved keyword, which equals searchKeyword and is ignored by
        // onQueryTextChange, so no new load starts; the flag is then set to false so later empty
        // text counts as a change.
        if (searchViewExpanded) {
            searchToolbarItem!!.expandActionView()
            searchView.setQuery(searchKeyword, true)
            searchViewFirstExpand = false
        }
    }

    /**
     * Called when user expands Search view
     */
    private fun onSearchExpand(): Boolean {
        searchViewExpanded = true
        // True on the first expansion or when no keyword is set; expanding again with keyword "ab"
        // gives false, so clearing the text afterwards reloads.
        searchViewFirstExpand = searchViewFirstExpand == null || searchKeyword.isEmpty()
        return true
    }

    /**
     * Called when user collapses Search view
     */
    private fun onSearchCollapse(): Boolean {
        searchViewExpanded = false
        // With a keyword set, collapsing clears it and reloads the recently-used items unfiltered;
        // onScrollSearch stays false until that reload arrives.
        if (searchKeyword.isEmpty()) {
            hideTabs()
        } else {
            onScrollSearch = false
            searchKeyword = ""
            searchPageNumber = 0
            LoaderManager.getInstance(this).restartLoader(loaderId, null, validationLoaderCallbacks)
            hideTabs()
        }
        return true
    }

    /**
     * Hides the tabs layout after a short delay.
     */
    private fun hideTabs() {
        Handler().postDelayed({ if (tabs != null) tabs!!.visibility = View.GONE }, 1)
    }

    private fun hideError() {
        errorFooter.visibility = View.GONE
        errorFooterTextView.text = ""
    }

    /**
     * The default false selects the network-error text; true selects the server-connection text.
     */
    private fun showNetworkError(networkAvailable: Boolean = false) {
        val errorText = if (networkAvailable) {
            Translations.CAN_T_CONNECT_TO_THE_SERVER
        } else {
            Translations.NETWORK_ERROR
        }
        errorFooter.visibility = View.VISIBLE
        errorFooterTextView.text = TranslationService.getTranslation(errorText)
    }

    protected fun showNoResults() {
        errorFooter.visibility = View.VISIBLE
        errorFooterTextView.text = TranslationService.getTranslation(Translations.NO_MORE_RESULTS)
    }

    /**
     * Returned by validationLoaderCallbacks each time the loaderId loader is created or restarted.
     */
    protected abstract val loader: Loader<DataWrapper<List<T>>>

    protected abstract val service: BaseValidationService

    /**
     * Each time onCreateLoader runs, the current page and the search_limit value are set on the
     * object this returns before it goes to SearchLoader.
     */
    protected abstract val searchObject: SearchObject

    protected abstract val selectedValidationPk: String?

    override fun onCreateLoader(id: Int, bundle: Bundle?): Loader<DataWrapper<List<Validation>>> {
        val search = searchObject
        search.setSearchPage(searchPageNumber)
        search.setLimit(resources.getInteger(R.integer.search_limit))
        @Suppress("UNCHECKED_CAST")
        return SearchLoader(requireContext(), tokenRefresher, search) as Loader<DataWrapper<List<Validation>>>
    }

    /**
     * Callbacks for the loaderId loader, kept apart from the fragment's own because that loader
     * yields DataWrapper<List<T>> and feeds onValidationsLoaded instead of the search-result path.
     */
    protected val validationLoaderCallbacks = object : LoaderManager.LoaderCallbacks<DataWrapper<List<T>>> {
        override fun onLoadFinished(loader: Loader<DataWrapper<List<T>>>, dataWrapper: DataWrapper<List<T>>) {
            onValidationsLoaded(dataWrapper)
        }

        override fun onCreateLoader(id: Int, args: Bundle?): Loader<DataWrapper<List<T>>> {
            return loader
        }

        override fun onLoaderReset(loader: Loader<DataWrapper<List<T>>>) {
            // NO-OP
        }
    }

    /**
     * Search page results: success clears the error footer and appends the page, a failure shows
     * an error message.
     */
    override fun onLoadFinished(loader: Loader<DataWrapper<List<Validation>>>, dataWrapper: DataWrapper<List<Validation>>) {
        if (dataWrapper.throwable == null) {
            hideError()
            processLoadedData(dataWrapper)
        } else {
            processLoadError(dataWrapper.throwable!!)
        }
    }

    override fun onLoaderReset(loader: Loader<DataWrapper<List<Validation>>>) {
        // NO-OP
    }

    /**
     * On the first call this builds the adapter and expands each group. Later calls apply the
     * current keyword, clear the search results and replace the recently-used items with the
     * matching ones, then let onScroll start the first search page. Null data counts as empty.
     */
    private fun onValidationsLoaded(dataWrapper: DataWrapper<out List<T>>) {
        if (validationCursorAdapter == null) {
            validationCursorAdapter =
                getValidationCursorAdapter(dataWrapper.data ?: emptyList())

            expandableListView.setAdapter(validationCursorAdapter)

            val adapter = validationCursorAdapter
            for (i in 0 until (adapter?.groupCount ?: 0)) {
                expandableListView.expandGroup(i)
            }
            expandableListView.setOnScrollListener(this)
        } else {
            onScrollSearch = true
            val adapter = validationCursorAdapter
            adapter!!.constraint = searchKeyword
            adapter.clearSearchItems()
            adapter.recentlyUsedItems =
                prepareSearchResults(
                    dataWrapper.data ?: emptyList()
                )
        }
    }

    /**
     * Fewer items than the limit means no further pages: with a limit of 20 and 15 items, the page
     * goes up by one and the no-more-results message shows. New items are filtered and appended
     * after the existing search results, and the message also shows when the search group ends up
     * empty.
     */
    private fun processLoadedData(validationsLoadedEvent: DataWrapper<List<Validation>>) {
        val validationList = validationsLoadedEvent.data ?: emptyList<Validation>()
        if (validationList.isNotEmpty()) {
            searchPageNumber++
        }
        val limit = resources.getInteger(R.integer.search_limit)
        if (validationList.size < limit && validationsLoadedEvent.throwable == null) {
            showNoResults()
        }
        val validationsCursorAdapter = validationCursorAdapter
        val existingSearchResults: MutableList<Validation> = ArrayList()
        if (validationsCursorAdapter != null) {
            existingSearchResults.addAll(validationsCursorAdapter.searchItems ?: emptyList())
        }
        existingSearchResults.addAll(prepareSearchResults(validationList))
        validationsCursorAdapter?.searchItems = existingSearchResults
        if (validationsCursorAdapter != null
            && validationsCursorAdapter.getChildrenCount(ValidationCursorAdapter.SEARCH_RESULTS_GROUP) == 0
            && validationsLoadedEvent.throwable == null
        ) {
            showNoResults()
        }
        footer.visibility = View.GONE
        loading = false
    }

    /**
     * ConnectionException and WebServiceException pick the message from the device's network
     * state; any other error shows the server-connection message.
     */
    private fun processLoadError(validationsLoadError: Throwable) {
        val networkAvailable = DeviceUtils.getInterface().isNetworkAvailable(context)
        if (validationsLoadError is ConnectionException) {
            showNetworkError(networkAvailable)
        } else if (validationsLoadError is WebServiceException) {
            showNetworkError(networkAvailable)
        } else {
            showNetworkError(true)
        }
    }

    /**
     * Returning false leaves submit to the search view's default handling; searching is driven
     * from onQueryTextChange.
     */
    override fun onQueryTextSubmit(newText: String): Boolean {
        return false
    }

    override fun onQueryTextChange(newSearchKeyword: String): Boolean {
        // Empty text while searchViewFirstExpand is true, and text equal to the current keyword,
        // are ignored. Otherwise the keyword is stored, paging is reset and a load is scheduled
        // SEARCH_DELAY after the last change.
        return if (searchViewFirstExpand == true && newSearchKeyword.isEmpty()
            || newSearchKeyword == searchKeyword
        ) {
            false
        } else {
            searchViewFirstExpand = false
            onScrollSearch = false
            searchKeyword = newSearchKeyword
            searchPageNumber = 0
            loading = false
            offlineSearchHandler?.let { handler ->
                handler.removeMessages(SEARCH_MESSAGE)
                handler.sendMessageDelayed(
                    handler.obtainMessage(SEARCH_MESSAGE),
                    SEARCH_DELAY
                )
            }
            true
        }
    }

    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        // Fires when the last row, footers included, is on screen, e.g. first 10 plus 8 visible
        // equals 18 total. Only the first page after a reload starts here, since onScrollSearch is
        // cleared at once.
        if (onScrollSearch && !loading && firstVisibleItem + visibleItemCount == totalItemCount && isAdded) {
            onScrollSearch = false
            loading = true
            errorFooter.visibility = View.GONE
            footer.visibility = View.VISIBLE
            searchPageNumber = 0
            LoaderManager.getInstance(this).restartLoader(SEARCH_LOADER_ID, null, this)
        }
    }

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
        // The list's adapter count includes the footers, so the last position is the loading
        // footer. Further pages load only when scrolling is idle and that footer is fully on
        // screen. searchPageNumber is kept, so the next page is requested.
        val lastVisiblePosition = expandableListView.lastVisiblePosition
        val lastItemVisible = lastVisiblePosition == expandableListView.adapter.count - 1
        val lastChildBottom = expandableListView.children.last().bottom
        val lastChildFitsHeight = lastChildBottom <= expandableListView.height
        if (!loading && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastItemVisible
            && lastChildFitsHeight && isAdded
        ) {
            loading = true
            errorFooter.visibility = View.GONE
            footer.visibility = View.VISIBLE
            LoaderManager.getInstance(this).restartLoader(SEARCH_LOADER_ID, null, this)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // When no adapter exists yet, null is stored and onCreate restores an empty list.
        outState.putSerializable(ARG_SEARCH_ITEMS, validationCursorAdapter?.getSearchItemsHolder())
        outState.putBoolean(ARG_SEARCH_VIEW_EXPANDED, searchViewExpanded)
        outState.putString(ARG_CONSTRAINT, searchKeyword)
        outState.putInt(ARG_SEARCH_PAGE, searchPageNumber)
        outState.putBoolean(ARG_ON_SCROLL_SEARCH, onScrollSearch)
    }

    private fun prepareSearchResults(validationsFromSearchResult: List<Validation>): MutableList<Validation> {
        val result: MutableList<Validation> = ArrayList()
        for (validationFromSearchResult in validationsFromSearchResult) {
            if (isValidValidationFromSearchResult(validationFromSearchResult)) {
                result.add(validationFromSearchResult)
            }
        }
        return result
    }

    protected open fun isValidValidationFromSearchResult(validation: Validation): Boolean {
        // Case-insensitive match on the formatted identifier or the name; an empty keyword matches
        // every validation.
        return mIdFormatter.format(validation.getIdentifier()).contains(searchKeyword, true)
                || validation.getName().contains(searchKeyword, true)
    }

    /**
     * Group titles go in the order recently used, then search results; searchItems is copied into
     * a new list for the adapter.
     */
    protected open fun getValidationCursorAdapter(results: List<T>): ValidationCursorAdapter {
        return ValidationCursorAdapter(
            requireContext(), service, arrayOf(
                TranslationService.getTranslation(Translations.RECENTLY_USED),
                TranslationService.getTranslation(Translations.SEARCH_RESULTS)
            ), selectedValidationPk, results.toMutableList(), searchKeyword, ArrayList(searchItems)
        )
    }

    companion object {
        val LOG: Logger = Logger.getLogger(ValidationCursorFragment::class.java.simpleName, TelvoFenLoggerFactory.getInstance())

        const val ARG_CONSTRAINT = "constraint"
        const val ARG_SEARCH_VIEW_EXPANDED = "search_view_expanded"
        const val ARG_SEARCH_ITEMS = "search_items"
        private const val ARG_SEARCH_PAGE = "search_page"
        private const val ARG_ON_SCROLL_SEARCH = "on_scroll_search"

        const val ARG_SELECTED_VALIDATION = "validation_pk"

        /**
         * The fragment's own paged search loader; subclasses supply a separate loaderId in the
         * same LoaderManager.
         */
        protected val SEARCH_LOADER_ID = LoaderIDs.SEARCH_LOADER.ordinal

        /**
         * Delay before search loader call.
         */
        private const val SEARCH_DELAY = 700L
        /**
         * The message code that removeMessages uses to drop a pending debounced search.
         */
        private const val SEARCH_MESSAGE = 0
    }
}
