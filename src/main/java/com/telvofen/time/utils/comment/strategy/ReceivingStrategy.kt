package com.telvofen.time.utils.comment.strategy

import com.telvofen.time.core.model.entity.GenericEntry

/**
 * Interface to be implemented by UDF<->Comment strategies when receiving timerecords.
 */
fun interface ReceivingStrategy {

    /**
     * Performs UDF<->Comment translation after receiving timerecords.
     */
    fun afterReceiving(entry: GenericEntry, commentFieldSetting: String)
}
