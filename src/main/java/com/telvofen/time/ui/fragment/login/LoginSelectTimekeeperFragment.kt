/*
 * Runs the login step where the user picks a timekeeper from an expandable list of recently used
 * timekeepers and server search results, then registers with the chosen one. Typing in the keyword
 * field is debounced through a Handler, which filters the adapter locally and re-arms a paged
 * server search that fires when the list is scrolled to its end. Choosing a child starts the
 * registration loader, which either opens the main activity or shows a warning and returns to the
 * form. The search keyword, page number, scroll flag and recent list are shared by the loader
 * callbacks, the text watcher and the handler. They are written in onSaveInstanceState, read back
 * in onCreate, and a still-running registration loader is reattached in onActivityCreated.
 */
package com.telvofen.time.ui.fragment.login

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.Button
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader

import com.telvofen.time.adapter.TimekeepersAdapter
import com.telvofen.time.core.exception.NoDefaultTimekeeperException
import com.telvofen.time.core.exception.UnauthorizedAccessException
import com.telvofen.time.core.model.DataWrapper
import com.telvofen.time.core.model.RegistrationRequest
import com.telvofen.time.core.model.entity.Timekeeper
import com.telvofen.time.core.model.entity.Validation
import com.telvofen.time.core.translations.TranslationService
import com.telvofen.time.core.translations.Translations
import com.telvofen.time.core.utils.DeviceUtils
import com.telvofen.time.core.utils.EqualsUtil
import com.telvofen.time.core.utils.TelvoFenLoggerFactory
import com.telvofen.time.loader.AccountDataLoader
import com.telvofen.time.loader.LoaderIDs
import com.telvofen.time.loader.SearchLoader
import com.telvofen.time.model.SearchObject
import com.telvofen.time.model.SearchValidation
import com.telvofen.time.synchronization.AbstractSynchronizationLoader
import com.telvofen.time.synchronization.EntitiesCreatorServiceImpl
import com.telvofen.time.ui.R
import com.telvofen.time.ui.dialog.lsupport.LDialogFragment
import com.telvofen.time.ui.dialog.lsupport.WarningDialog
import com.telvofen.time.ui.model.AccountDataLoaderResult

import java.lang.ref.WeakReference

import org.apache.log4j.Logger

/**
 * Serves as the child-click listener, the scroll listener and the callbacks of the registration
 * loader; the paged search uses the separate searchLoaderCallback object.
 */
class LoginSelectTimekeeperFragment : LoginProgressFragment(), ExpandableListView.OnChildClickListener,
    LoaderManager.LoaderCallbacks<AccountDataLoaderResult>, AbsListView.OnScrollListener {
    private lateinit var expandableListView: ExpandableListView
    private lateinit var etKeyWord: EditText
    private lateinit var progressForm: View
    private lateinit var form: View
    private lateinit var footer: ProgressBar
    /**
     * Stays null until initTimekeepersList runs, which is postponed while a restored registration
     * is in progress, so every use checks for null.
     */
    private var timekeepersAdapter: TimekeepersAdapter? = null
    /**
     * Set to null in onDestroy so the text watcher stops posting delayed searches after that.
     */
    private var searchHandler: KeywordSearchHandler? = KeywordSearchHandler(this)
    /**
     * Filled only from saved state and used once to seed the adapter; later results go straight
     * into the adapter.
     */
    private var searchItems: List<Validation> = emptyList()
    /**
     * Page requested by the next server search; it goes up by one per non-empty result and returns
     * to 0 when the keyword changes.
     */
    private var searchPageNumber = 0
    private var searchKeyword = ""
    /**
     * Null means the recent list has not been obtained yet; readRecentTk and onLoadFinished only
     * fill it while it is null.
     */
    private var recentTk: List<Timekeeper>? = null
    /**
     * Arms a single server search that onScroll fires when the list end is visible; the handler
     * sets it after filtering, and a search or a keyword change clears it.
     */
    private var onScrollSearch = true
    override fun onCreate(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            val holder = savedInstanceState.getSerializable(ARG_SEARCH_ITEMS) as? TimekeepersAdapter.SearchItemsHolder
            searchItems = holder?.searchItems ?: emptyList()
            searchPageNumber = savedInstanceState.getInt(ARG_SEARCH_PAGE)
            // With no restored items the flag is forced true, so a restored empty list searches
            // again as soon as its end is visible.
            onScrollSearch = searchItems.isEmpty() || savedInstanceState.getBoolean(ARG_ON_SCROLL_SEARCH)
            searchKeyword = savedInstanceState.getString(ARG_KEYWORD, searchKeyword)
        }
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(com.telvofen.time.R.layout.fragment_login_select_tk, container, false)
        init(v)
        progressForm = v.findViewById(R.id.progress_form)
        form = v.findViewById(com.telvofen.time.R.id.form)
        // While a registration loader was running, the list is not built here; onActivityCreated
        // chooses between the progress view and the list.
        if (savedInstanceState == null || !savedInstanceState.getBoolean(STATE_LOADER_RUNNING)) {
            initTimekeepersList(v)
        }
        return v
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A registration that was running when state was saved is resumed here: the progress form,
        // status text and logo progress are restored, and the existing loader is reattached to
        // this fragment as its progress listener and callbacks, provided that loader still exists.
        if (savedInstanceState != null && savedInstanceState.getBoolean(STATE_LOADER_RUNNING) &&
            LoaderManager.getInstance(this)
                .getLoader<Loader<*>>(LoaderIDs.REGISTRATION_LOADER.ordinal) != null) {
            form.visibility = View.GONE
            progressForm.visibility = View.VISIBLE
            startLogoProgress()
            statusTv!!.text = savedInstanceState.getCharSequence(STATE_STATUS)
            currentLogoProgress = savedInstanceState.getInt(STATE_LOGO_PROGRESS, 0)
            // Posting waits until the progress view has been attached before it is updated to the
            // restored value.
            logoProgress.post { updateLogoProgress(currentLogoProgress) }
            val loader = LoaderManager.getInstance(this)
                .getLoader<Loader<AccountDataLoaderResult?>?>(LoaderIDs.REGISTRATION_LOADER.ordinal)
            if (loader != null) {
                (loader as AbstractSynchronizationLoader<Exception>).setProgressable(this)
                LoaderManager.getInstance(this).initLoader(loader.id, null, this)
            }
        } else {
            // The loader was running when state was saved but no longer exists, so the list that
            // onCreateView skipped is built now.
            if (savedInstanceState != null && savedInstanceState.getBoolean(STATE_LOADER_RUNNING)) {
                initTimekeepersList(view!!)
            }
            // Saved state is preferred; on first creation the fragment arguments may carry the
            // recent list under ARG_RECENT_TK.
            readRecentTk(savedInstanceState ?: arguments)
        }
    }

    /**
     * The recent list comes from a NoDefaultTimekeeperException found in the bundle, either as
     * saved state or as an argument. Without one, the registration loader is started and its
     * result reaches onLoadFinished. An exception whose list is null leaves recentTk null and
     * starts no loader.
     */
    private fun readRecentTk(bundle: Bundle?) {
        if (recentTk == null) {
            val noDefaultTimekeeperException =
                bundle?.getSerializable(ARG_RECENT_TK) as NoDefaultTimekeeperException?
            if (noDefaultTimekeeperException != null) {
                val tkList: List<Timekeeper>? = noDefaultTimekeeperException.getRecentTimekeepers()
                if (tkList != null) {
                    recentTk = tkList
                    if (timekeepersAdapter != null) {
                        timekeepersAdapter!!.setRecentlyUsed(tkList)
                    }
                }
            } else {
                val params = Bundle()
                // request only the recent timekeepers
                params.putIntArray(ARG_PARAMS, intArrayOf(8))
                // restartLoader drops any loader already under this id, and forceLoad begins
                // loading at once.
                LoaderManager.getInstance(this)
                    .restartLoader(LoaderIDs.REGISTRATION_LOADER.ordinal, params, this)
                    .forceLoad()
            }
        }
    }

    private fun initTimekeepersList(v: View) {
        expandableListView = v.findViewById(R.id.list)
        footer = ProgressBar(activity)
        etKeyWord = v.findViewById(com.telvofen.time.R.id.tk_keyword)
        etKeyWord.setHint(TranslationService.getTranslation(Translations.TIMEKEEPER_HINT))
        val backToLogin = v.findViewById<Button>(com.telvofen.time.R.id.backToLogin)
        backToLogin.text = TranslationService.getTranslation(Translations.BACK_TO_LOGIN)
        // The back button is shown only when the back stack has fewer than two entries, for
        // example 0 or 1.
        if ((activity?.supportFragmentManager?.backStackEntryCount ?: 0) < 2) {
            backToLogin.visibility = View.VISIBLE
            backToLogin.setOnClickListener { activity?.onBackPressed() }
        } else {
            backToLogin.visibility = View.GONE
            backToLogin.setOnClickListener(null)
        }
        expandableListView.setOnChildClickListener(this)
        // Returning true consumes group clicks, so the expanded groups cannot be collapsed.
        expandableListView.setOnGroupClickListener { _: ExpandableListView?, _: View?, _: Int, _: Long -> true }
        footer.visibility = View.GONE
        // The footer progress bar is made visible only while a search page is loading.
        expandableListView.addFooterView(footer);
        // When recentTk is still null, the adapter starts with an empty recent group that
        // setRecentlyUsed fills later; the restored search items are copied into a new list.
        timekeepersAdapter = TimekeepersAdapter(
            activity!!,
            recentTk ?: emptyList(),
            ArrayList(searchItems),
            searchKeyword
        )
        expandableListView.setAdapter(timekeepersAdapter)
        expandableListView.setOnScrollListener(this)
        for (i in 0 until timekeepersAdapter!!.groupCount) {
            expandableListView.expandGroup(i)
        }
        etKeyWord.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // An unchanged keyword is ignored so that the page and the scroll flag are not
                // reset.
                if (EqualsUtil.areEqual(searchKeyword, s.toString())) {
                    return
                }
                // Debounce: each change removes the pending message and posts a new one 700 ms
                // later. For example, typing "a" then "b" 300 ms apart handles a single message
                // 700 ms after "b".
                onScrollSearch = false
                searchKeyword = s.toString()
                searchPageNumber = 0
                if (searchHandler != null) {
                    searchHandler!!.removeMessages(SEARCH_MESSAGE)
                    searchHandler!!.sendMessageDelayed(
                        searchHandler!!.obtainMessage(SEARCH_MESSAGE),
                        700L
                    )
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })
        // The progress form is hidden but keeps its space in the layout.
        progressForm.visibility = View.INVISIBLE
    }

    /**
     * Swaps the form for the progress view and starts registration with the identifier of the
     * selected child. The bundle carries no ARG_PARAMS, so onCreateLoader uses its default steps.
     */
    override fun onChildClick(
        parent: ExpandableListView, v: View, groupPosition: Int,
        childPosition: Int, id: Long
    ): Boolean {
        DeviceUtils.getInstance().hideKeyboard(activity, etKeyWord.windowToken)
        form.visibility = View.GONE
        progressForm.visibility = View.VISIBLE
        startLogoProgress()
        val item: Validation? = timekeepersAdapter?.getChild(groupPosition, childPosition)
        val authInfo = RegistrationRequest()
        authInfo.setTimekeeper(item?.getIdentifier())
        val args = Bundle()
        args.putSerializable(ARG_AUTH_INFO, authInfo)
        LoaderManager.getInstance(this)
            .restartLoader(LoaderIDs.REGISTRATION_LOADER.ordinal, args, this).forceLoad()
        return true
    }

    override fun getLogoProgress(parentView: View): View {
        return parentView.findViewById(com.telvofen.time.R.id.logoProgress)
    }

    override fun getProgressStatus(parentView: View): TextView {
        return parentView.findViewById(R.id.progress_status)
    }

    override fun getLogo(parentView: View): ImageView {
        return parentView.findViewById(R.id.logo)
    }

    /**
     * Builds the loader for both uses of REGISTRATION_LOADER: the recent-list request passes its
     * own params and no auth info, while a child click passes auth info and keeps the defaults.
     */
    override fun onCreateLoader(id: Int, savedInstanceState: Bundle?): Loader<AccountDataLoaderResult> {
        // default loader steps
        var params: IntArray = intArrayOf(5, 9, 1)
        var authInfo: RegistrationRequest? = null
        if (savedInstanceState != null) {
            savedInstanceState.getIntArray(ARG_PARAMS)?.let {
                params = it
            }
            authInfo = savedInstanceState.getSerializable(ARG_AUTH_INFO) as RegistrationRequest?
        }
        val loader = AccountDataLoader(
            activity, preferencesManager, serverCapabilitiesProvider, tokenRefresher,
            authInfo, *params
        )
        loader.setProgressable(this)
        return loader
    }

    /**
     * A result that carries a recent list while recentTk is still null is taken as the recent-list
     * answer. Any other result is a registration outcome: with no exception the main activity
     * opens; otherwise a warning is shown.
     */
    override fun onLoadFinished(loader: Loader<AccountDataLoaderResult>, result: AccountDataLoaderResult?) {
        loader.reset()
        result?.let {
            val e = it.getException()
            val recentTimekeepers: List<Timekeeper>? = it.getRecentTimekeeper()
            if (recentTimekeepers != null && recentTk == null) {
                recentTk = recentTimekeepers
                if (timekeepersAdapter != null) {
                    timekeepersAdapter!!.setRecentlyUsed(recentTimekeepers)
                }
            } else {
                if (e == null) {
                    goToMainActivity()
                } else {
                    // The dialog is deferred out of onLoadFinished, where fragment transactions
                    // are not allowed; by the time it runs, the fragment may have been detached,
                    // so a null activity stops it.
                    Handler().post(Runnable {
                        if (activity == null) {
                            return@Runnable
                        }
                        // Only an unauthorized error gets the credentials message; every other
                        // exception is logged and reported as a connection failure.
                        val msg: String = if (e is UnauthorizedAccessException) {
                            "Invalid username or password are specified"
                        } else {
                            LOG.error(e.message, e)
                            "Can't connect to server"
                        }
                        WarningDialog.showWarningDialog(
                            childFragmentManager, msg,
                            LDialogFragment.TAG.INVALID_USER_NAME_OR_PASSWORD.name
                        )
                        form.visibility = View.VISIBLE
                        progressForm.visibility = View.GONE
                        hideLogoProgress()
                    })
                }
            }
        }
    }

    override fun onLoaderReset(loader: Loader<AccountDataLoaderResult>) {}
    /**
     * Fires when the last item is visible. For example, with totalItemCount 20, firstVisibleItem
     * 12 and visibleItemCount 8, 20 equals 12 + 8 and a search starts. Clearing the flag allows
     * one request for each time the handler re-arms it, and that request always starts from page
     * 0.
     */
    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        if (onScrollSearch && totalItemCount == firstVisibleItem + visibleItemCount && isAdded) {
            onScrollSearch = false;searchPageNumber = 0
            footer.visibility = View.VISIBLE
            LoaderManager.getInstance(this)
                .restartLoader(SEARCH_LOADER_ID, null, searchLoaderCallback)
        }
    }

    /**
     * On idle, the next page is fetched with the current searchPageNumber when the list's last row
     * is visible and the last child's bottom fits within the list height.
     */
    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
        val loadMore = expandableListView.lastVisiblePosition == expandableListView.adapter.count - 1
        val isNotLarge = expandableListView.getChildAt(expandableListView.childCount - 1).bottom <= expandableListView.height
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && loadMore && isNotLarge && isAdded) {
            footer.visibility = View.VISIBLE
            LoaderManager.getInstance(this)
                .restartLoader(SEARCH_LOADER_ID, null, searchLoaderCallback)
        }
    }

    /**
     * A registration loader that exists and is started is kept so that onActivityCreated can
     * reattach it after the fragment is recreated; otherwise it is destroyed.
     */
    override fun onStop() {
        val loader = LoaderManager.getInstance(this)
            .getLoader<Loader<*>>(LoaderIDs.REGISTRATION_LOADER.ordinal)
        if (loader == null || !loader.isStarted) {
            LoaderManager.getInstance(this)
                .destroyLoader(LoaderIDs.REGISTRATION_LOADER.ordinal)
        }
        super.onStop()
    }

    /**
     * Removes pending debounce messages and drops the handler before the fragment goes away.
     */
    override fun onDestroy() {
        LoaderManager.getInstance(this).destroyLoader(SEARCH_LOADER_ID)
        if (searchHandler != null) {
            searchHandler!!.removeMessages(SEARCH_MESSAGE)
            searchHandler = null
        }
        super.onDestroy()
    }

    /**
     * The recent list is wrapped in a NoDefaultTimekeeperException, the same form readRecentTk
     * reads from the arguments, so one path restores both. STATE_LOADER_RUNNING decides which
     * branch onActivityCreated takes.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(ARG_SEARCH_ITEMS, timekeepersAdapter?.getSearchItemsHolder())
        if (recentTk != null) {
            val defaultTimekeeperException = NoDefaultTimekeeperException()
            defaultTimekeeperException.setRecentTimekeepers(recentTk)
            outState.putSerializable(ARG_RECENT_TK, defaultTimekeeperException)
        }
        outState.putInt(ARG_SEARCH_PAGE, searchPageNumber)
        outState.putString(ARG_KEYWORD, searchKeyword)
        outState.putBoolean(ARG_ON_SCROLL_SEARCH, onScrollSearch)
        val loader = LoaderManager.getInstance(this)
            .getLoader<Loader<*>?>(LoaderIDs.REGISTRATION_LOADER.ordinal)
        outState.putBoolean(STATE_LOADER_RUNNING, loader != null && loader.isStarted)
        outState.putCharSequence(STATE_STATUS, if (statusTv != null) statusTv!!.text else "")
        outState.putInt(STATE_LOGO_PROGRESS, currentLogoProgress)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The query reads searchKeyword and searchPageNumber when the loader is created, so both must
     * be set before restartLoader is called.
     */
    private val searchLoaderCallback: LoaderManager.LoaderCallbacks<DataWrapper<List<Validation>>> =
        object : LoaderManager.LoaderCallbacks<DataWrapper<List<Validation>>> {
            override fun onCreateLoader(id: Int, args: Bundle?): Loader<DataWrapper<List<Validation>>> {
                val validation = SearchValidation()
                validation.fieldKey = EntitiesCreatorServiceImpl.FieldKeyType.TIMEKEEPER.value
                validation.contains = searchKeyword
                val searchObject = SearchObject(arrayOf(validation))
                searchObject.searchType = SearchObject.SearchType.TIMEKEEPER
                searchObject.searchPage = searchPageNumber
                searchObject.limit = resources.getInteger(R.integer.search_limit)
                return SearchLoader(
                    context!!,
                    tokenRefresher,
                    searchObject
                ) as Loader<DataWrapper<List<Validation>>>
            }

            override fun onLoadFinished(
                loader: Loader<DataWrapper<List<Validation>>>,
                loadResult: DataWrapper<List<Validation>>
            ) {
                // Null data counts as empty; the page advances only on a non-empty result, so an
                // empty result requests the same page again next time.
                val validations = loadResult.data ?: emptyList()
                if (validations.isNotEmpty()) {
                    searchPageNumber = searchPageNumber + 1
                }
                footer.visibility = View.GONE
                // New results are appended to the adapter's existing search items.
                timekeepersAdapter?.addSearchItems(validations)
            }

            override fun onLoaderReset(loader: Loader<DataWrapper<List<Validation>>>) {}
        }

    /**
     * A weak reference keeps a pending delayed message from holding a destroyed fragment, and the
     * isAdded check skips a detached one.
     */
    private class KeywordSearchHandler(f: LoginSelectTimekeeperFragment) : Handler() {
        private val fragment: WeakReference<LoginSelectTimekeeperFragment> = WeakReference(f)
        override fun handleMessage(message: Message) {
            val f = fragment.get()
            if (f != null && f.isAdded) {
                // Re-arms the server search: after notifyDataSetChanged, the next onScroll that
                // sees the list end fetches page 0 for the new keyword.
                f.onScrollSearch = true
                if (f.timekeepersAdapter != null) {
                    // Old results are cleared first so that results for the new keyword are not
                    // mixed with those for the previous one.
                    f.timekeepersAdapter!!.clearSearchItems()
                    f.timekeepersAdapter!!.constraint = f.searchKeyword
                    f.timekeepersAdapter!!.filter()
                    f.timekeepersAdapter!!.notifyDataSetChanged()
                }
            }
        }
    }

    companion object {
        val LOG: Logger = Logger.getLogger(LoginSelectTimekeeperFragment::class.java.simpleName, TelvoFenLoggerFactory.getInstance())
        val TAG: String = LoginSelectTimekeeperFragment::class.java.name
        const val ARG_RECENT_TK = "recent_tk"
        private const val ARG_AUTH_INFO = "auth_info"
        private const val ARG_PARAMS = "params"
        const val ARG_SEARCH_ITEMS = "search_items"
        private const val ARG_SEARCH_PAGE = "search_page"
        private const val ARG_KEYWORD = "keyword"
        private const val ARG_ON_SCROLL_SEARCH = "on_scroll_search"
        private const val STATE_LOADER_RUNNING = "loader_running"
        private const val STATE_STATUS = "status"
        private const val STATE_LOGO_PROGRESS = "logoProgress"
        /**
         * Ordinals of different LoaderIDs constants, so the search and registration loaders share
         * the fragment's LoaderManager without colliding.
         */
        val SEARCH_LOADER_ID = LoaderIDs.SEARCH_LOADER.ordinal
        private const val SEARCH_MESSAGE = 1
    }
}
