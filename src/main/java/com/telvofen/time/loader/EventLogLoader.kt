package com.telvofen.time.loader

import android.content.Context

import com.telvofen.time.core.model.entity.EventLog
import com.telvofen.time.service.ServiceManager

/**
 * Loads event logs of the given types only.
 */
class EventLogLoader(context: Context, private val logTypes: Array<EventLog.LogType>) : UiBaseLoader<List<EventLog>>(context) {

    companion object {
        private const val serialVersionUID = 5648098299384391952L
    }

    override fun loadInBackground(): List<EventLog> {
        // The service answers null when no type is chosen (or on a failure): nothing to show.
        return ServiceManager.getEventLogService().getEventLogs(logTypes) ?: emptyList()
    }
}
