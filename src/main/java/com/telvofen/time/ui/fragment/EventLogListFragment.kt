/*
 * Shows the stored event logs in a list filtered by three level checkboxes, and keeps the user's
 * scroll position across reloads. Checkbox changes, the clear menu item, resuming and
 * synchronization events all restart one loader. onCreateLoader reads the checkbox states to
 * choose the log types to load. onLoadFinished either builds the adapter or swaps its results,
 * then restores the saved index and topY or jumps to the last row. Menu items share logs through
 * an email chooser or clear them, and tapping a row opens its detail fragment.
 */
package com.telvofen.time.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader

import com.telvofen.time.R
import com.telvofen.time.adapter.EventLogCursorAdapter
import com.telvofen.time.core.model.entity.EventLog
import com.telvofen.time.core.translations.TranslationService.getTranslation
import com.telvofen.time.core.translations.Translations
import com.telvofen.time.core.utils.ApiUtils
import com.telvofen.time.core.utils.PreferencesManager
import com.telvofen.time.loader.EventLogLoader
import com.telvofen.time.loader.LoaderIDs
import com.telvofen.time.service.ServiceManager
import com.telvofen.time.ui.event.synchronization.SynchronizationCompleteEvent

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.joda.time.DateTime

class EventLogListFragment : BaseFragment(), LoaderManager.LoaderCallbacks<List<EventLog>>, CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener {

    private var eventLogLv: ListView? = null

    private var infoCb: CheckBox? = null

    private var warningCb: CheckBox? = null

    private var errorCb: CheckBox? = null

    private var eventLogAdapter: EventLogCursorAdapter? = null

    private lateinit var preferencesManager: PreferencesManager

    /**
     * Position of the first visible row; -1 means nothing was saved, so the first load leaves the
     * list where stacking puts it.
     */
    private var index = -1

    /**
     * Pixel offset of the first visible row's top edge, passed to setSelectionFromTop together
     * with index.
     */
    private var topY: Int = 0

    /**
     * Set by a checkbox toggle and cleared inside the posted block, so only the next reload jumps
     * to the last row.
     */
    private var scrollToBottom: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Created here, so the send menu action depends on onCreateView having run.
        preferencesManager = PreferencesManager(activity)
        val view = inflater.inflate(R.layout.fragment_event_log_list, container, false)

        infoCb = view.findViewById(R.id.info_cb) as CheckBox
        warningCb = view.findViewById(R.id.warning_cb) as CheckBox
        errorCb = view.findViewById(R.id.error_cb) as CheckBox

        infoCb!!.setOnCheckedChangeListener(this)
        warningCb!!.setOnCheckedChangeListener(this)
        errorCb!!.setOnCheckedChangeListener(this)

        infoCb!!.text = getTranslation(Translations.EVENT_LOG_LEVEL_INFO)
        warningCb!!.text = getTranslation(Translations.EVENT_LOG_LEVEL_WARNING)
        errorCb!!.text = getTranslation(Translations.EVENT_LOG_LEVEL_ERROR)

        eventLogLv = view.findViewById(R.id.event_log_lv) as ListView
        // Rows are anchored to the bottom of the list when they do not fill it.
        eventLogLv!!.isStackFromBottom = true
        eventLogLv!!.onItemClickListener = this

        // The adapter outlives the view, for example when returning from the detail fragment, so
        // it is reattached to the new ListView.
        if (eventLogAdapter != null) {
            eventLogLv!!.adapter = eventLogAdapter
        }

        if (savedInstanceState != null) {
            index = savedInstanceState.getInt(ARG_INDEX)
            topY = savedInstanceState.getInt(ARG_TOP_Y)
        }

        return view
    }

    override fun onResume() {
        super.onResume()
        // Restarting rather than initializing reruns the query each time with the current checkbox
        // states.
        loaderManager.restartLoader(LoaderIDs.EVENT_LOG_LOADER.ordinal, null, this)
    }

    override fun onPause() {
        super.onPause()
        // Saves the scroll position before leaving; with an empty list getChildAt(0) is null and
        // topY falls back to 0.
        index = eventLogLv!!.firstVisiblePosition
        val v = eventLogLv!!.getChildAt(0)
        topY = if (v == null) 0 else v.top
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(ARG_INDEX, index)
        outState.putInt(ARG_TOP_Y, topY)
    }

    override fun onStop() {
        // The adapter field is not cleared here, so after the next restart onLoadFinished takes
        // the setResults path on this same adapter object.
        loaderManager.destroyLoader(LoaderIDs.EVENT_LOG_LOADER.ordinal)
        if (eventLogAdapter != null) {
            eventLogAdapter!!.close()
        }
        super.onStop()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_event_log_list, menu)
        menu.findItem(R.id.send_event_logs).setTitle(getTranslation(Translations.SEND_EVENT_LOGS))
        menu.findItem(R.id.clear_event_logs).setTitle(getTranslation(Translations.MENU_CLEAR_EVENT_LOG))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.send_event_logs -> {
                // A null file means there is nothing to send, which leads to the toast below.
                val file = ServiceManager.getEventLogService().getEventLogsToSend(activity)
                if (file != null) {
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    // This MIME type makes the chooser offer email apps.
                    shareIntent.type = "message/rfc822"
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Event Log from " + DateTime.now().toString())
                    shareIntent.putExtra(Intent.EXTRA_TEXT,
                            ServiceManager.getEventLogService().getEventLogsHeader(ApiUtils.getBaseUrl(preferencesManager.baseUrl), preferencesManager.databaseAlias, preferencesManager.timekeeperId, preferencesManager.operatorId))
                    // The authority string must match a FileProvider authority declared in the
                    // manifest, or getUriForFile throws.
                    val uriForFile = FileProvider.getUriForFile(context!!, "com.telvofen.time", file)
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uriForFile)
                    startActivity(Intent.createChooser(shareIntent, getTranslation(Translations.SELECT_APPLICATION)))
                } else {
                    Toast.makeText(activity, getTranslation(Translations.NO_EVENT_LOGS_TO_SEND), Toast.LENGTH_SHORT).show()
                }
                return true
            }
            R.id.clear_event_logs -> {
                ServiceManager.getEventLogService().clearAll()
                // Reloads so the cleared list is shown at once.
                loaderManager.restartLoader(LoaderIDs.EVENT_LOG_LOADER.ordinal, null, this)
                return true
            }
            else -> return false
        }
    }

    override fun useEventBus(): Boolean {
        return true
    }

    /**
     * The filter reflects the checkboxes at creation time; with only info and error checked the
     * loader gets [INFO, ERROR].
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<List<EventLog>> {
        val logTypes = ArrayList<EventLog.LogType>()
        if (infoCb!!.isChecked) {
            logTypes.add(EventLog.LogType.INFO)
        }
        if (warningCb!!.isChecked) {
            logTypes.add(EventLog.LogType.WARNING)
        }
        if (errorCb!!.isChecked) {
            logTypes.add(EventLog.LogType.ERROR)
        }

        return EventLogLoader(activity!!, logTypes.toTypedArray())
    }

    override fun onLoadFinished(loader: Loader<List<EventLog>>, results: List<EventLog>) {
        // On the first load the saved position is restored after layout; later loads refill the
        // existing adapter.
        if (eventLogAdapter == null) {
            eventLogAdapter = EventLogCursorAdapter(activity!!, results)
            eventLogLv!!.adapter = eventLogAdapter
            if (index != -1) {
                eventLogLv!!.post { eventLogLv!!.setSelectionFromTop(index, topY) }
            }
        } else {
            // Captures the current position so a refresh keeps the user's place; a checkbox toggle
            // skips this because it jumps to the end.
            if (eventLogLv!!.count > 0 && !scrollToBottom) {
                index = eventLogLv!!.firstVisiblePosition
                val v = eventLogLv!!.getChildAt(0)
                topY = if (v == null) 0 else v.top
            }
            eventLogAdapter!!.setResults(results)
            // Posting defers scrolling until the ListView has laid out the new results.
            eventLogLv!!.post {
                if (!scrollToBottom) {
                    eventLogLv!!.setSelectionFromTop(index, topY)
                } else {
                    scrollToBottom = false
                    // Selects the last row, for example 9 when there are 10 rows, or 0 for an
                    // empty list.
                    eventLogLv!!.setSelection(if (eventLogLv!!.count > 0) eventLogLv!!.count - 1 else 0)
                }
            }
        }
    }

    override fun onLoaderReset(loader: Loader<List<EventLog>>) {

    }

    override fun getTitle(): String {
        return getTranslation(Translations.MENU_EVENT_LOG)
    }

    /**
     * Any checkbox toggle triggers a reload that ends scrolled to the last row.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        scrollToBottom = true
        loaderManager.restartLoader(LoaderIDs.EVENT_LOG_LOADER.ordinal, null, this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun on(event: SynchronizationCompleteEvent) {
        // Reloads only while resumed; when the fragment comes back, onResume restarts the loader
        // anyway.
        if (isResumed) {
            // Something was synced. Reload data so we can detect new
            // event logs
            loaderManager.restartLoader(LoaderIDs.EVENT_LOG_LOADER.ordinal, null, this)
        }
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val fragment = EventLogFragment()

        val arguments = Bundle(1)
        // The detail fragment receives the id of the clicked row's entity under the key
        // event_log_id.
        arguments.putLong("event_log_id", eventLogAdapter!!.getItem(position)!!.id)
        fragment.arguments = arguments

        val fragmentTransaction = activity!!.supportFragmentManager.beginTransaction()
        fragmentTransaction.setCustomAnimations(com.telvofen.time.ui.R.anim.slide_in_in, com.telvofen.time.ui.R.anim.slide_in_out, com.telvofen.time.ui.R.anim.slide_out_in, com.telvofen.time.ui.R.anim.slide_out_out)
        fragmentTransaction.replace(com.telvofen.time.ui.R.id.fragment, fragment, TemplatesListFragment.TAG)
        // Adding to the back stack lets Back return to this list, where onCreateView reattaches
        // the kept adapter.
        fragmentTransaction.addToBackStack(EventLogFragment.TAG)
        fragmentTransaction.commit()
    }

    companion object {
        /**
         * Bundle keys for index and topY in the saved instance state.
         */
        private const val ARG_INDEX = "index"
        private const val ARG_TOP_Y = "top_y"
    }
}
