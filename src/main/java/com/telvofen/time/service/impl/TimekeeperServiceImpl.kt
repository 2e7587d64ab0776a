/*
 * Looks up timekeepers by id and checks whether an id exists, both through the timekeeper DAO
 * behind databaseHelper. Any exception is logged via ExceptionHandler, and the method returns null
 * or false instead of throwing.
 */
package com.telvofen.time.service.impl

import com.telvofen.time.core.model.entity.Timekeeper
import com.telvofen.time.core.utils.TelvoFenLoggerFactory
import com.telvofen.time.service.TimekeeperService
import com.telvofen.time.utils.ExceptionHandler

import org.apache.log4j.Logger

/**
 * Service to manipulate with Timekeeper entries in Timekeepers table
 */
internal class TimekeeperServiceImpl private constructor() : BaseValidationServiceImpl(), TimekeeperService {
    /**
     * A null result covers both a failed query and any null that queryForId itself returns, so
     * callers cannot tell the two apart.
     */
    override fun getTimekeeperById(id: String): Timekeeper? {
        return try {
            databaseHelper.timekeeperDAO.queryForId(id)
        } catch (ex: Exception) {
            ExceptionHandler.handleException(LOG, ex)
            null
        }
    }

    override fun idExists(id: String): Boolean {
        return try {
            databaseHelper.timekeeperDAO.idExists(id)
        } catch (ex: Exception) {
            ExceptionHandler.handleException(LOG, ex)
            false
        }
    }

    private companion object {
        val LOG: Logger = Logger.getLogger(TimekeeperServiceImpl::class.java.simpleName,
                                           TelvoFenLoggerFactory.getInstance())
    }
}
