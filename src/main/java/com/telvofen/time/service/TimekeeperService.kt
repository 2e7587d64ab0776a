package com.telvofen.time.service

import com.telvofen.time.core.model.entity.Timekeeper

/**
 * Service to manage Timekeeper entries
 */
interface TimekeeperService : BaseValidationService {
    /**
     * Returns timekeeper entity by the specified Id or null in case of request failure
     */
    fun getTimekeeperById(timekeeperId: String): Timekeeper?
}
