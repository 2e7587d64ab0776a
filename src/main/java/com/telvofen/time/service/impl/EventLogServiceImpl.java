/*
 * Stores, reads and exports event log records through the database helper from the base class, and
 * builds the text files and header used to send them. Each log call builds an EventLog with the
 * current time and a description. It adds stack text taken from the given exception, or else from
 * the current thread's stack, and then saves the record. A failed save goes only to the Android
 * log. The export methods write into the external cache directory when it exists, otherwise into
 * the internal cache, and return null when anything fails.
 */
package com.telvofen.time.service.impl;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.telvofen.time.core.model.entity.EventLog;
import com.telvofen.time.core.utils.DeviceUtils;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.dao.AbstractDatabaseService;
import com.telvofen.time.service.EventLogService;
import com.telvofen.time.utils.ExceptionHandler;
import com.j256.ormlite.table.TableUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class EventLogServiceImpl extends AbstractDatabaseService implements EventLogService {
	private static final Logger LOG = Logger.getLogger(EventLogServiceImpl.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());

    /**
     * Read only by getEventLogsHeader for the device description and version name.
     */
    private DeviceUtils deviceUtils;

    public EventLogServiceImpl() {
        super();
        deviceUtils = DeviceUtils.getInstance();
    }

	/**
	 * An empty type array returns null without a query. A null array throws inside the try, goes
	 * to the handler and also ends in null.
	 */
	public List<EventLog> getEventLogs(EventLog.LogType[] logTypes) {
		try {
            if (logTypes.length == 0) {
                return null;
            }

			return getDatabaseHelper().getEventLogDAO().getEventLogs(logTypes);
		} catch (Exception e) {
			ExceptionHandler.handleException(LOG, e);
		}
		return null;
	}
	
	public EventLog getEventLogById(long eventLogId) {
		try {
			return getDatabaseHelper().getEventLogDAO().queryForId(eventLogId);
		} catch (Exception e) {
			ExceptionHandler.handleException(LOG, e);
			return null;
		}
	}

	/**
	 * Passes no extra description, so only the event description and the exception shape the
	 * record.
	 */
	public void log(EventLog.LogType logType, String description, Throwable exception) {
		log(logType, description, null, exception);
	}

	/**
	 * With a non-empty event description and an exception, for example "Sync" and message
	 * "timeout", the description becomes "Sync: timeout". With only an exception it is the
	 * exception message or "". Otherwise it is the event description as given, possibly null. The
	 * separate description argument is appended to the stack text, not to the description.
	 */
	public void log(EventLog.LogType logType, String eventDescription, String description, Throwable exception) {
		EventLog eventLog = new EventLog();
		eventLog.setType(logType);	
		eventLog.setDate(DateTime.now());

        String stackTrace = null;
		if (TextUtils.isEmpty(eventDescription) == false && exception != null) {
			eventLog.setDescription(eventDescription + ": " + exception.getMessage());
            stackTrace = Log.getStackTraceString(exception);
		} else if (exception != null) {
			eventLog.setDescription(TextUtils.isEmpty(exception.getMessage()) == false ? exception.getMessage() : "");
            stackTrace = Log.getStackTraceString(exception);
        } else {
			eventLog.setDescription(eventDescription);
		}

        // without an exception, record the caller's stack, skipping the logging frames and framework classes
        if (TextUtils.isEmpty(stackTrace)) {
			StringBuilder stackTraceStringBuffer = new StringBuilder();
			// With four or fewer frames nothing is built and stackTrace stays null.
			if (Thread.currentThread().getStackTrace().length > 4) {
				for (int index = 4; index < Thread.currentThread().getStackTrace().length; index++) {
					StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[index];
					String stackTraceElementString = stackTraceElement.getClassName();

					// Drops frames whose class name contains "android" and frames with a line
					// number of 1 or below, which covers unknown (-1) and native (-2) frames. Each
					// kept frame becomes one line such as "com.x.Foo.bar:42".
					if (stackTraceElementString.contains("android") == false && stackTraceElement.getLineNumber() > 1) {
						stackTraceStringBuffer.append(stackTraceElementString);
						stackTraceStringBuffer.append(".");
						stackTraceStringBuffer.append(stackTraceElement.getMethodName());
						stackTraceStringBuffer.append(":");
						stackTraceStringBuffer.append(stackTraceElement.getLineNumber());
						stackTraceStringBuffer.append("\n");
					}
				}
				
				stackTrace = stackTraceStringBuffer.toString();
			}
		}

        // The extra description follows a platform line separator. If stackTrace is still null
        // here, string concatenation turns it into the text "null" ahead of the description.
        stackTrace += TextUtils.isEmpty(description) ? "" : System.getProperty("line.separator") + description;
        eventLog.setStackTrace(stackTrace);

		// A failed save is written to the Android log under a fixed tag and is not reported to the
		// caller.
		try {
			getDatabaseHelper().getEventLogDAO().create(eventLog);
		} catch (Exception sqlException) {
			Log.e("TelvofenTime", sqlException.getMessage());
		} 
	}

	/**
	 * Empties the whole EventLog table through ORMLite; a failure is only logged.
	 */
	public void clearAll() {
		try {

			TableUtils.clearTable(getDatabaseHelper().getConnectionSource(), EventLog.class);

		} catch (Exception e) {
			Log.e("TelvofenTime", e.getMessage());
		}
		
	}

	public File getEventLogsToSend(Context context, EventLog eventLog) {
		 BufferedWriter writer = null;

		try {

			File containingDirectory = context.getExternalCacheDir() != null && context.getExternalCacheDir().exists() ? context.getExternalCacheDir() : context.getCacheDir();
			// The file name uses the current time in milliseconds, so each call creates a new
			// file.
			File logFile = new File(containingDirectory, "Log_" + System.currentTimeMillis() + ".txt");
            writer = new BufferedWriter(new FileWriter(logFile));

            if (eventLog.getStackTrace() != null) {
                writer.append(eventLog.getStackTrace()).append("\n").append("\n");
            }

            long ipk = eventLog.getId();
            // Asks the DAO for the ten ids just before this record's id, so for id 50 the bounds
            // are 40 and 49.
            List<EventLog> previousEventLogs = getDatabaseHelper().getEventLogDAO().getEventLogsFromRange(ipk - 10, ipk - 1);

            if (previousEventLogs.size() > 0) {
                writer.append("Few previous logs:").append("\n");
                for (EventLog previousLog : previousEventLogs) {
                    writer.append(previousLog.toString()).append("\n");
                }
            }

            // The finally block still closes the writer after this return value is computed, which
            // flushes the buffered text before the caller gets the file.
            return logFile;

		} catch (Exception e) {

			ExceptionHandler.handleException(LOG, e);

		} finally  {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					LOG.error(e.getMessage(), e);
				}
			}
		}
		
		return null;
	}

    @Override
    public File getEventLogsToSend(Context context) {
        BufferedWriter writer = null;

        try {

            // Fetches at most three of the most recent WARNING or ERROR records. When there are
            // none, no file is created and null is returned.
            List<EventLog> recentEventLogs = getDatabaseHelper().getEventLogDAO().getRecentEventLogs(new EventLog.LogType[]{EventLog.LogType.WARNING, EventLog.LogType.ERROR}, 3);

            if (recentEventLogs.size() > 0) {

                File containingDirectory = context.getExternalCacheDir() != null && context.getExternalCacheDir().exists() ? context.getExternalCacheDir() : context.getCacheDir();
                File logFile = new File(containingDirectory, "Log_" + System.currentTimeMillis() + ".txt");
                writer = new BufferedWriter(new FileWriter(logFile));

                writer.append("Recent logs:").append("\n");
                for (EventLog eventLog : recentEventLogs) {
                    writer.append(eventLog.toString()).append("\n");
                }

                return logFile;

            }

        } catch (Exception e) {
            ExceptionHandler.handleException(LOG, e);
        } finally  {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    LOG.error(e.getMessage(), e);
                }
            }
        }

        return null;
    }

	/**
	 * Produces one "Label: value" line per item with no newline after the URL. A null argument
	 * appears as the text "null".
	 */
	public String getEventLogsHeader(String url, String database, String timekeeper, String operator) {
        StringBuilder header = new StringBuilder();
        header.append("Device model: ").append(deviceUtils.getDeviceDescription()).append("\n")
            .append("Android version: ").append(Build.VERSION.RELEASE).append("\n")
            .append("Time version: ").append(deviceUtils.getVersionName()).append("\n")
            .append("Operator: ").append(operator).append("\n")
            .append("Timekeeper: ").append(timekeeper).append("\n")
            .append("Database: ").append(database).append("\n")
            .append("URL: ").append(url);

        return header.toString();
	}
}
