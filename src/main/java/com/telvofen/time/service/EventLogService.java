/*
 * Writes, reads and clears event log records, and builds a File of them from a Context.
 */
package com.telvofen.time.service;

import android.content.Context;

import com.telvofen.time.core.model.entity.EventLog;

import java.io.File;
import java.util.List;

public interface EventLogService {

    /**
     * The overload on the next line omits the logTag.
     */
    void log(EventLog.LogType type, String logTag, String message, Throwable ex);

    void log(EventLog.LogType type, String message, Throwable ex);

    List<EventLog> getEventLogs(EventLog.LogType[] types);

    void clearAll();

    String getEventLogsHeader(String osVersion, String deviceModel, String appVersion, String authenticationMethod);

    File getEventLogsToSend(Context context);

    /**
     * Same as the previous overload, plus a crash EventLog.
     */
    File getEventLogsToSend(Context context, EventLog crashLog);

    EventLog getEventLogById(long id);
}
