/*
 * Configures log4j through LogConfigurator at DEBUG level with a logcat pattern. A file appender
 * writing to a log file in external storage is added only when that storage is mounted. Any
 * exception during setup is caught, and only a fixed message, not the exception, is written to
 * Android's log.
 */
package com.telvofen.time.util

import android.os.Environment
import android.util.Log
import de.mindpipe.android.logging.log4j.LogConfigurator
import java.io.File
import org.apache.log4j.Level

/**
 * Configures the logger used by the application
 */
object TelvofenTimeLogConfigurator {

    /**
     * Standard log4j conversion characters: %c is the logger category, %M the method, %L the line,
     * %m the message and %n a newline.
     */
    private const val LOGCAT_PATTERN = "%c.%M, line: %L - %m%n"
    private const val FILE_LOG_PATTERN = "[%p] %d{MM-dd-yyyy HH:mm:ss} %c.%M %L - %m%n"

    fun configureLogger() {
        try {
            val configurator = LogConfigurator()
            val state = Environment.getExternalStorageState()
            // When external storage is not mounted, the file appender is switched off and no file
            // name or pattern is set.
            if (state == Environment.MEDIA_MOUNTED) {
                configurator.setUseFileAppender(true)
                configurator.setFileName(
                    Environment.getExternalStorageDirectory().toString() + File.separator + "TelvofenTime.log"
                )
                configurator.setFilePattern(FILE_LOG_PATTERN)
            } else {
                configurator.setUseFileAppender(false)
            }
            configurator.rootLevel = Level.DEBUG
            configurator.setLogCatPattern(LOGCAT_PATTERN)
            configurator.setLevel("org.apache", Level.DEBUG)
            // Called after all the setters, so that the settings collected above are applied in
            // one step.
            configurator.configure()
        } catch (e: Exception) {
            Log.e("TelvofenTime", "Logger initialization error")
        }
    }
}
