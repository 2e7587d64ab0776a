/*
 * Contract for logging a message and throwable under a log type, with or without a tag.
 */
package com.telvofen.time.core.provider;

import com.telvofen.time.core.model.entity.EventLog;

public interface EventLogProvider {
    void log(EventLog.LogType type, String message, Throwable throwable);

    void log(EventLog.LogType type, String tag, String message, Throwable throwable);
}
