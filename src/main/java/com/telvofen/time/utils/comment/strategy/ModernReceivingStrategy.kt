/*
 * No-op receiving step: received entries keep their comment and user fields untouched.
 */
package com.telvofen.time.utils.comment.strategy

import com.telvofen.time.core.model.entity.GenericEntry

object ModernReceivingStrategy : ReceivingStrategy {

    override fun afterReceiving(entry: GenericEntry, commentFieldSetting: String) {
        // nothing to do here
    }
}
