/*
 * Wraps the matter DAO behind databaseHelper, catching failures, logging them through
 * ExceptionHandler and returning 0, false, null or the caller's own matter instead of throwing.
 * Temp matters take an id from ServiceManager's temp id service for their client, are flagged
 * local and temp, and are linked to that client before the insert. setMattersSynchronized reads
 * its ids from the third element of each synchronized row.
 */
package com.telvofen.time.service.impl

import android.text.TextUtils

import com.telvofen.time.core.model.entity.Client
import com.telvofen.time.core.model.entity.Matter
import com.telvofen.time.core.utils.TelvoFenLoggerFactory
import com.telvofen.time.service.MatterService
import com.telvofen.time.service.ServiceManager
import com.telvofen.time.utils.ExceptionHandler

import java.sql.SQLException

import org.apache.log4j.Logger

/**
 * Service class for retrieving, modifying and inserting entries in database for Matters
 */
internal class MatterServiceImpl private constructor() : BaseValidationServiceImpl(), MatterService {
    override fun getMattersCount(): Long {
        return try {
            databaseHelper.matterDAO.countOf()
        } catch (ex: Exception) {
            ExceptionHandler.handleException(LOG, ex)
            0
        }
    }

    override fun getMattersWithClientResults(client: Client?, constraint: String?): List<Matter>? {
        return try {
            databaseHelper.matterDAO.getMattersWithClientResults(client, constraint)
        } catch (ex: Exception) {
            ExceptionHandler.handleException(LOG, ex)
            null
        }
    }

    override fun createIfNotExists(matter: Matter): Matter {
        return try {
            // Custom columns are stored only when the DAO returns the same instance it was given,
            // which the interface contract ties to a newly created row; identity (===) decides
            // this, not equality. A failure returns the input matter, so the caller sees the same
            // result as on success.
            val created = databaseHelper.matterDAO.createIfNotExists(matter)
            if (created === matter && matter.customColumns != null) {
                matter.customColumns.forEach { it -> databaseHelper.customColumnDAO.createOrUpdateOrDeleteEntity(it) }
            }
            created
        } catch (ex: Exception) {
            ExceptionHandler.handleException(LOG, ex)
            matter
        }

    }

    override fun idExists(id: String): Boolean {
        return try {
            databaseHelper.matterDAO.idExists(id)
        } catch (ex: Exception) {
            ExceptionHandler.handleException(LOG, ex)
            false
        }
    }

    override fun createTempMatter(name: String, client: Client): Matter? {
        // The temp id is requested for this client, and the same client is set as the matter's
        // owner below.
        val matterId = ServiceManager.getTempIdService().getTempMatterId(client)
        val matter = Matter(matterId)
        matter.isLocal = true
        matter.isTemp = true
        matter.name = name
        matter.client = client

        return try {
            databaseHelper.matterDAO.create(matter)
            matter
        } catch (ex: Exception) {
            ExceptionHandler.handleException(LOG, ex)
            null
        }
    }

    override fun deleteTempMatters(): Int {
        return try {
            databaseHelper.matterDAO.deleteTempMatters()
        } catch (ex: Exception) {
            ExceptionHandler.handleException(LOG, ex)
            0
        }
    }

    /**
     * Unlike the other methods, this one catches only SQLException, so any other exception from
     * the DAO reaches the caller.
     */
    override fun getDefaultMatterForClient(client: Client): Matter? {
        return try {
            databaseHelper.matterDAO.getDefaultMatterForClient(client)
        } catch (ex: SQLException) {
            ExceptionHandler.handleException(LOG, ex)
            null
        }
    }

    /**
     * Index 2 of each row is the matter id. Null or empty values are skipped, so
     * [["a","c1","m1"],["b","c1",""]] gives ["m1"]. A row with fewer than three elements throws,
     * and the catch turns that into a return of 0, the same result as for null or empty input.
     */
    override fun setMattersSynchronized(synchronizedItems: Array<Array<String>>?): Int {
        try {
            if (synchronizedItems != null && synchronizedItems.isNotEmpty()) {
                val mtids = ArrayList<String>()
                for (synchronizedItem in synchronizedItems) {
                    if (!TextUtils.isEmpty(synchronizedItem[2])) {
                        mtids.add(synchronizedItem[2])
                    }
                }
                if (mtids.size > 0) {
                    return databaseHelper.matterDAO.setMattersSynchronized(mtids)
                }
            }
        } catch (ex: Exception) {
            ExceptionHandler.handleException(LOG, ex)
        }

        return 0
    }

    companion object {
        private val LOG = Logger.getLogger(MatterServiceImpl::class.java.simpleName, TelvoFenLoggerFactory.getInstance())
    }
}
