package com.telvofen.time.utils

import java.sql.SQLException
import org.apache.log4j.Logger

/**
 * Exception handling helper class that logs errors and rethrows non-SQL exceptions as runtime exceptions.
 *
 */
object ExceptionHandler {
    @JvmStatic
    fun handleException(logger: Logger, ex: Exception) {
        logger.error(ex.message, ex)

        // Both the java.sql and the app's own SQLException are only logged and swallowed; any
        // other exception is logged and then rethrown wrapped in RuntimeException.
        if (ex !is SQLException && ex !is com.telvofen.time.db.SQLException) {
            throw RuntimeException(ex.message, ex)
        }
    }

    /**
     * Logs only and never rethrows, whatever the exception type.
     */
    @JvmStatic
    fun handleExceptionWithRuntime(logger: Logger, ex: Exception) {
        logger.error(ex.message, ex)
    }
}
