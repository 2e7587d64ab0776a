/*
 * No-op sending step: entries go out with comment and user fields as stored.
 */
package com.telvofen.time.utils.comment.strategy

import com.telvofen.time.core.model.entity.GenericEntry

object ModernSendingStrategy : SendingStrategy {

    override fun beforeSending(entry: GenericEntry, commentFieldSetting: String, logOutput: Boolean) {
        // nothing to do here
    }
}
