package com.telvofen.time.service

/**
 * Service to retrieve synchronization parameters
 */
interface SyncParameterService {
    /**
     * Returns value by the specified param id or -1 in case of database failure
     */
    fun getSyncParameterById(syncParamId: Int): Long
}
