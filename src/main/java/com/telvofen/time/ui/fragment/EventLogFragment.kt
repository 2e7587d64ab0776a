/*
 * onCreate fetches the EventLog for the id argument from the event log service and keeps it.
 * onCreateView fills the type, date, description and stack trace from it, and leaves the layout
 * blank when no log was found. The Send item asks the service for a file of logs for this entry
 * and shares it through a chooser. The share carries a text header built from the saved server and
 * user settings.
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
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import com.telvofen.time.R
import com.telvofen.time.core.model.entity.EventLog
import com.telvofen.time.core.translations.TranslationService.getTranslation
import com.telvofen.time.core.translations.Translations
import com.telvofen.time.core.utils.ApiUtils
import com.telvofen.time.core.utils.DateUtils
import com.telvofen.time.core.utils.PreferencesManager
import com.telvofen.time.service.ServiceManager

import org.joda.time.DateTime

/**
 * One event log in full, opened from EventLogListFragment with its id under "event_log_id". "Send"
 * shares it with the logs just before it, as the list's "Send" does with the recent ones.
 */
class EventLogFragment : BaseFragment() {

    /**
     * Null when the service found no log for the id; both onCreateView and Send check for that.
     */
    private var eventLog: EventLog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bundle.getLong gives 0 if the argument is absent, and that 0 is then looked up like any
        // other id.
        eventLog = ServiceManager.getEventLogService().getEventLogById(requireArguments().getLong(ARG_EVENT_LOG_ID))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_event_log, container, false)
        eventLog?.also { log ->
            val typeTv = view.findViewById<TextView>(R.id.event_log_type)
            // Any other type, or a null one, falls to the else branch and shows empty text.
            when (log.type) {
                EventLog.LogType.INFO -> typeTv.text = getTranslation(Translations.EVENT_LOG_LEVEL_INFO)
                EventLog.LogType.WARNING -> typeTv.text = getTranslation(Translations.EVENT_LOG_LEVEL_WARNING)
                EventLog.LogType.ERROR -> typeTv.text = getTranslation(Translations.EVENT_LOG_LEVEL_ERROR)
                else -> typeTv.text = ""
            }
            view.findViewById<TextView>(R.id.event_log_date).text = DateUtils.getDateTimeInLocalFormat(log.date)
            view.findViewById<TextView>(R.id.event_log_description).text = log.description
            view.findViewById<TextView>(R.id.event_log_stack_trace).text = log.stackTrace
        }
        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_event_log, menu)
        menu.findItem(R.id.send_event_logs).setTitle(getTranslation(Translations.SEND_EVENT_LOGS))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returning false for other items lets other handlers process them.
        if (item.itemId != R.id.send_event_logs) {
            return false
        }
        val log = eventLog
        // Without a log there is no file, so the toast branch below runs.
        val file = if (log == null) null else ServiceManager.getEventLogService().getEventLogsToSend(requireActivity(), log)
        if (file != null) {
            val preferencesManager = PreferencesManager(activity)
            val shareIntent = Intent(Intent.ACTION_SEND)
            // The email message MIME type makes the chooser offer mail apps.
            shareIntent.type = "message/rfc822"
            // The subject carries the current time as Joda's default ISO string.
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Event Log from " + DateTime.now().toString())
            shareIntent.putExtra(Intent.EXTRA_TEXT,
                    ServiceManager.getEventLogService().getEventLogsHeader(ApiUtils.getBaseUrl(preferencesManager.baseUrl), preferencesManager.databaseAlias, preferencesManager.timekeeperId, preferencesManager.operatorId))
            // The authority must match a FileProvider declared for the app, and getUriForFile
            // throws IllegalArgumentException for a file outside its configured paths.
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(requireContext(), "com.telvofen.time", file))
            startActivity(Intent.createChooser(shareIntent, getTranslation(Translations.SELECT_APPLICATION)))
        } else {
            Toast.makeText(activity, getTranslation(Translations.NO_EVENT_LOGS_TO_SEND), Toast.LENGTH_SHORT).show()
        }
        // The item counts as handled in both branches, including when only the toast was shown.
        return true
    }

    override fun getTitle(): String {
        return getTranslation(Translations.MENU_EVENT_LOG)
    }

    companion object {
        const val TAG = "EventLogFragment"
        /**
         * The key the id argument is read from in onCreate.
         */
        private const val ARG_EVENT_LOG_ID = "event_log_id"
    }
}
