package com.telvofen.time.utils.comment.strategy

import com.telvofen.time.core.model.entity.GenericEntry

/**
 * Interface to be implemented by UDF<->Comment strategies when sending timerecords.
 */
fun interface SendingStrategy {

    /**
     * Performs UDF<->Comment translation before sending timerecords.
     */
    fun beforeSending(entry: GenericEntry, commentFieldSetting: String, logOutput: Boolean)
}
