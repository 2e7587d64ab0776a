/*
 * Wraps the client DAO behind databaseHelper so that every database call catches any exception,
 * passes it to ExceptionHandler with this class's logger and returns a fallback instead of
 * throwing. Callers therefore see a failure only as 0, false, null or the object they passed in.
 * Temp clients get their id from ServiceManager's temp id service and are flagged local and temp,
 * and setClientsSynchronized marks rows by an id read from each synchronized row.
 */
package com.telvofen.time.service.impl

import android.text.TextUtils

import com.telvofen.time.core.model.entity.Client
import com.telvofen.time.core.utils.TelvoFenLoggerFactory
import com.telvofen.time.service.ClientService
import com.telvofen.time.service.ServiceManager
import com.telvofen.time.utils.ExceptionHandler

import org.apache.log4j.Logger
import org.joda.time.DateTime

/**
 * Service for retrieving, modifying and inserting entries in database for Clients
 */
internal class ClientServiceImpl private constructor() : BaseValidationServiceImpl(), ClientService {
    /**
     * A return of 0 means either an empty table or a failed count, because both give the same
     * value.
     */
    override fun getClientsCount(): Long {
        return try {
            databaseHelper.clientDAO.countOf()
        } catch (ex: Exception) {
            ExceptionHandler.handleException(LOG, ex)
            0
        }
    }

    override fun getClientsOrderedByEntryModifyDate(constraint: String): List<Client>? {
        return try {
            databaseHelper.clientDAO.getClientsOrderedByEntryModifyDate(constraint)
        } catch (ex: Exception) {
            ExceptionHandler.handleException(LOG, ex)
            null
        }
    }

    /**
     * Custom columns are written only when the DAO returns the very instance passed in (identity,
     * not equality), which the interface contract ties to a newly created row; when an existing
     * client comes back, its stored columns are left alone. On failure the input client is
     * returned unchanged, so the caller sees the same result as on success.
     */
    override fun createIfNotExists(client: Client): Client {
        return try {
            val created = databaseHelper.clientDAO.createIfNotExists(client)
            if (created === client && client.customColumns != null) {
                client.customColumns.forEach { it -> databaseHelper.customColumnDAO.createOrUpdateOrDeleteEntity(it) }
            }
            created
        } catch (ex: Exception) {
            ExceptionHandler.handleException(LOG, ex)
            client
        }

    }

    override fun createTempClient(name: String): Client? {
        val clientId = ServiceManager.getTempIdService().getTempClientId()
        val client = Client(clientId)
        client.isLocal = true
        client.isTemp = true
        client.creationDate = DateTime.now()
        client.name = name

        return try {
            databaseHelper.clientDAO.create(client)
            client
        } catch (ex: Exception) {
            ExceptionHandler.handleException(LOG, ex)
            null
        }
    }

    override fun deleteTempClients(): Int {
        return try {
            databaseHelper.clientDAO.deleteTempClients()
        } catch (ex: Exception) {
            ExceptionHandler.handleException(LOG, ex)
            0
        }
    }

    override fun idExists(id: String): Boolean {
        return try {
            databaseHelper.clientDAO.idExists(id)
        } catch (ex: Exception) {
            ExceptionHandler.handleException(LOG, ex)
            false
        }
    }

    /**
     * Collects the value at index 1 of each row and skips null or empty ones, so
     * [["x","c1"],["y",""]] gives ["c1"]. A row shorter than two elements throws into the catch,
     * and the method then returns 0, as it does for null or empty input.
     */
    override fun setClientsSynchronized(synchronizedItems: Array<Array<String>>?): Int {
        try {
            if (synchronizedItems != null && synchronizedItems.isNotEmpty()) {
                val cids = ArrayList<String>()
                for (synchronizedItem in synchronizedItems) {
                    if (!TextUtils.isEmpty(synchronizedItem[1])) {
                        cids.add(synchronizedItem[1])
                    }
                }
                if (cids.size > 0) {
                    return databaseHelper.clientDAO
                            .setClientsSynchronized(cids)
                }
            }
        } catch (ex: Exception) {
            ExceptionHandler.handleException(LOG, ex)
        }

        return 0
    }

    companion object {
        private val LOG = Logger.getLogger(ClientServiceImpl::class.java.simpleName, TelvoFenLoggerFactory.getInstance())
    }
}
