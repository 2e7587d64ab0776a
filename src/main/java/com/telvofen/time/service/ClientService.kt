package com.telvofen.time.service

import com.telvofen.time.core.model.entity.Client

/**
 * Service to manage with Clients entries
 */
interface ClientService : BaseValidationService {
    /**
     * Returns the number of client entries in a table.
     */
    fun getClientsCount(): Long

    /**
     * Get the Clients for which abT contains specified constraint without System Clients.
     *
     * @param constraint string to search for
     * @return List of Client objects or null in case of failing request
     */
    fun getClientsOrderedByEntryModifyDate(constraint: String): List<Client>?

    /**
     * Create the client if the database does not already contain a client with the same id. If the database does contain a client with the same id then the existing client is returned.
     *
     * @param client object to create in the database
     * @return Client which is created
     */
    fun createIfNotExists(client: Client): Client

    /**
     * Creates client with cId and TEMP state with no clId
     *
     * @return created client object
     */
    fun createTempClient(name: String): Client?

    /**
     * Delete temp client entries.
     *
     * @return the number of handles deleted.
     */
    fun deleteTempClients(): Int

    /**
     * Set Clients synchronized
     *
     * @param synchronizedItems Array with clients data
     * @return The number of rows affected or 0 if failed.
     */
    fun setClientsSynchronized(synchronizedItems: Array<Array<String>>?): Int
}
