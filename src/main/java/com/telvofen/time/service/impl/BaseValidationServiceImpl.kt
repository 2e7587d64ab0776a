package com.telvofen.time.service.impl

import com.telvofen.time.dao.AbstractDatabaseService
import com.telvofen.time.service.BaseValidationService

/**
 * Base class for Validation services with one method for checking entity existance
 */
internal abstract class BaseValidationServiceImpl : AbstractDatabaseService(), BaseValidationService {
    /**
     * Each subclass decides existence with its own DAO, and the ones shown return false when the
     * lookup throws.
     */
    abstract override fun idExists(gId: String): Boolean
}
