package com.telvofen.time.service

import com.telvofen.time.core.model.entity.Client
import com.telvofen.time.core.model.entity.Matter

/**
 * Service to manage Matters entries
 */
interface MatterService : BaseValidationService {
    /**
     * Returns the number of matter entries in a table.
     */
    fun getMattersCount(): Long

    /**
     * Query for all matters with ordering by clientModifyDate that have specified client associated with
     *
     * @return matters found or null in case of failing request
     * @param constraint string to search for
     * @param client client to search filter for
     */
    fun getMattersWithClientResults(client: Client?, constraint: String?): List<Matter>?

    /**
     * Create the matter if the database does not already contain a matter with the same id. If the database does contain a matter with the same id then the existing matter is returned.
     */
    fun createIfNotExists(matter: Matter): Matter

    /**
     * Creates a local temp matter with the given name for the client.
     *
     * @return created matter or null in case of failing request
     */
    fun createTempMatter(name: String, client: Client): Matter?

    /**
     * Delete the temp matter entries.
     *
     * @return the number of matter entries deleted.
     */
    fun deleteTempMatters(): Int

    /**
     * Get default matter for client from narrative db
     *
     * @return client matter if exists or null in case of failing request or no default matter
     */
    fun getDefaultMatterForClient(client: Client): Matter?

    /**
     * Set Matters synchronized
     *
     * @param synchronizedItems Array with matters data
     * @return The number of rows affected or 0 if failed.
     */
    fun setMattersSynchronized(synchronizedItems: Array<Array<String>>?): Int
}
