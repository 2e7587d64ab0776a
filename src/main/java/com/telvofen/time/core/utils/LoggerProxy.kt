/*
 * Provides a log4j Logger subclass that forwards calls to the repository logger of the same name
 * and swallows exceptions from its message-logging methods. Info, warning and error messages also
 * go to the app's event log provider, and errors carry the recent debug messages as extra context.
 * Debug messages feed a bounded queue in the companion object that every instance shares, so the
 * context attached to an error can come from any logger. The companion also starts App Center
 * crash reporting for an application.
 */
package com.telvofen.time.core.utils

import android.app.Application
import android.text.TextUtils
import com.telvofen.time.core.model.entity.EventLog
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.crashes.Crashes
import org.apache.log4j.Appender
import org.apache.log4j.Level
import org.apache.log4j.Logger
import org.apache.log4j.Priority
import org.apache.log4j.spi.LoggerRepository
import org.apache.log4j.spi.LoggingEvent
import java.util.Enumeration
import java.util.ResourceBundle
import java.util.concurrent.ConcurrentLinkedQueue

class LoggerProxy(name: String) : Logger(name) {

    /**
     * Obtained from log4j's repository, so level, appender and additivity changes made through
     * this proxy alter the shared logger that other code gets by the same name.
     */
    private val mLogger: Logger = Logger.getLogger(name)

    // All logging is delegated to mLogger; this logger never writes events itself
    override fun forcedLog(fqcn: String, level: Priority, message: Any, e: Throwable?): Nothing {
        throw UnsupportedOperationException()
    }

    // Keeps only the most recent debug messages, attached to reported errors
    private fun addDebugLog(log: String) {
        // Drops the oldest entries until fewer than ten remain, then appends; with ten queued, one
        // is polled and the new message becomes the tenth.
        while (debugLogs.size >= 10) {
            debugLogs.poll()
        }
        debugLogs.add(log)
    }

    override fun isTraceEnabled(): Boolean {
        return mLogger.isTraceEnabled
    }

    /**
     * Trace and fatal messages are only delegated; they neither enter the debug buffer nor reach
     * the event log.
     */
    override fun trace(message: Any, t: Throwable?) {
        try {
            mLogger.trace(message, t)
        } catch (ignore: Exception) {
        }
    }

    override fun trace(message: Any) {
        try {
            mLogger.trace(message)
        } catch (ignore: Exception) {
        }
    }

    /**
     * Appender methods synchronize on this proxy rather than on mLogger, so they only serialize
     * against other calls made through this instance.
     */
    @Synchronized
    override fun addAppender(newAppender: Appender) {
        mLogger.addAppender(newAppender)
    }

    override fun assertLog(condition: Boolean, msg: String) {
        mLogger.assertLog(condition, msg)
    }

    override fun callAppenders(event: LoggingEvent) {
        mLogger.callAppenders(event)
    }

    override fun debug(message: Any, t: Throwable?) {
        try {
            // The message is buffered before delegation, so it becomes error context even when the
            // debug level is disabled on mLogger.
            addDebugLog(message.toString())
            mLogger.debug(message, t)
        } catch (ignore: Exception) {
        }
    }

    override fun debug(message: Any) {
        try {
            addDebugLog(message.toString())
            mLogger.debug(message)
        } catch (ignore: Exception) {
        }
    }

    override fun error(obj: Any, t: Throwable?) {
        try {
            val msg = obj.toString()
            mLogger.error(msg, t)
            // Unlike the single-argument overload, an empty message is still logged, with a
            // placeholder text sent to the event log instead; the buffered debug messages are
            // joined with the platform line separator.
            AppUI.instance().eventLogProvider.log(
                EventLog.LogType.ERROR,
                if (TextUtils.isEmpty(msg)) "<Empty>" else msg,
                TextUtils.join(System.getProperty("line.separator")!!, debugLogs), t
            )
        } catch (ignore: Exception) {
        }
    }

    override fun error(obj: Any) {
        try {
            val msg = obj.toString()
            // An empty message is dropped entirely here, skipping both log4j and the event log.
            if (!TextUtils.isEmpty(msg)) {
                mLogger.error(msg)
                AppUI.instance().eventLogProvider.log(
                    EventLog.LogType.ERROR,
                    msg,
                    TextUtils.join(System.getProperty("line.separator")!!, debugLogs), null
                )
            }
        } catch (ignore: Exception) {
        }
    }

    override fun fatal(message: Any, t: Throwable?) {
        try {
            mLogger.fatal(message, t)
        } catch (ignore: Exception) {
        }
    }

    override fun fatal(message: Any) {
        try {
            mLogger.fatal(message)
        } catch (ignore: Exception) {
        }
    }

    override fun getAdditivity(): Boolean {
        return mLogger.additivity
    }

    @Synchronized
    override fun getAllAppenders(): Enumeration<*> {
        return mLogger.allAppenders
    }

    @Synchronized
    override fun getAppender(s: String?): Appender {
        return mLogger.getAppender(s)
    }

    override fun getEffectiveLevel(): Level {
        return mLogger.effectiveLevel
    }

    override fun getLoggerRepository(): LoggerRepository {
        return mLogger.loggerRepository
    }

    override fun getResourceBundle(): ResourceBundle {
        return mLogger.resourceBundle
    }

    /*
     * (non-Javadoc)
     *
     * @see org.apache.log4j.Category#info(java.lang.Object, java.lang.Throwable)
     */
    override fun info(obj: Any, t: Throwable?) {
        try {
            val msg = obj.toString()
            // log4j receives the message even when it is empty; only the event log entry is
            // skipped, whereas the one-argument info skips both.
            mLogger.info(msg, t)
            if (!TextUtils.isEmpty(msg)) {
                AppUI.instance().eventLogProvider.log(EventLog.LogType.INFO, msg, null)
            }
        } catch (ignore: Exception) {
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see org.apache.log4j.Category#info(java.lang.Object)
     */
    override fun info(obj: Any) {
        try {
            val msg = obj.toString()
            if (!TextUtils.isEmpty(msg)) {
                mLogger.info(msg)
                AppUI.instance().eventLogProvider.log(EventLog.LogType.INFO, msg, null)
            }
        } catch (ignore: Exception) {
        }
    }

    override fun isAttached(appender: Appender?): Boolean {
        return mLogger.isAttached(appender)
    }

    override fun isDebugEnabled(): Boolean {
        return mLogger.isDebugEnabled
    }

    override fun isEnabledFor(level: Priority): Boolean {
        return mLogger.isEnabledFor(level)
    }

    override fun isInfoEnabled(): Boolean {
        return mLogger.isInfoEnabled
    }

    /**
     * The l7dlog, log and appender-management methods delegate without a try/catch, so exceptions
     * from mLogger reach the caller.
     */
    override fun l7dlog(priority: Priority, key: String, params: Array<Any>, t: Throwable) {
        mLogger.l7dlog(priority, key, params, t)
    }

    override fun l7dlog(priority: Priority, key: String, t: Throwable) {
        mLogger.l7dlog(priority, key, t)
    }

    override fun log(priority: Priority, message: Any, t: Throwable) {
        mLogger.log(priority, message, t)
    }

    override fun log(priority: Priority, message: Any) {
        mLogger.log(priority, message)
    }

    override fun log(callerFQCN: String, level: Priority, message: Any, t: Throwable) {
        mLogger.log(callerFQCN, level, message, t)
    }

    @Synchronized
    override fun removeAllAppenders() {
        mLogger.removeAllAppenders()
    }

    @Synchronized
    override fun removeAppender(appender: Appender?) {
        mLogger.removeAppender(appender)
    }

    @Synchronized
    override fun removeAppender(s: String?) {
        mLogger.removeAppender(s)
    }

    override fun setAdditivity(additivity: Boolean) {
        mLogger.additivity = additivity
    }

    override fun setLevel(level: Level) {
        mLogger.level = level
    }

    override fun setResourceBundle(bundle: ResourceBundle) {
        mLogger.resourceBundle = bundle
    }

    /*
     * (non-Javadoc)
     *
     * @see org.apache.log4j.Category#warn(java.lang.Object, java.lang.Throwable)
     */
    override fun warn(obj: Any, t: Throwable?) {
        try {
            val msg = obj.toString()
            // Same split as info: log4j always gets the message, the event log only a non-empty
            // one.
            mLogger.warn(msg, t)
            if (!TextUtils.isEmpty(msg)) {
                AppUI.instance().eventLogProvider.log(EventLog.LogType.WARNING, msg, null)
            }
        } catch (ignore: Exception) {
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see org.apache.log4j.Category#warn(java.lang.Object)
     */
    override fun warn(obj: Any) {
        try {
            val msg = obj.toString()
            if (!TextUtils.isEmpty(msg)) {
                mLogger.warn(msg)
                AppUI.instance().eventLogProvider.log(EventLog.LogType.WARNING, msg, null)
            }
        } catch (ignore: Exception) {
        }
    }

    companion object {
        fun startCrashManager(application: Application) {
            // Registers the application with App Center and enables its Crashes service.
            AppCenter.start(
                application,
                "<APP_CENTER_APP_SECRET>",
                Crashes::class.java
            )
        }

        /**
         * Held in the companion object, so one queue of at most ten messages serves every
         * LoggerProxy instance; ConcurrentLinkedQueue lets threads add and read entries without
         * explicit locking.
         */
        private val debugLogs = ConcurrentLinkedQueue<String>()
    }
}
