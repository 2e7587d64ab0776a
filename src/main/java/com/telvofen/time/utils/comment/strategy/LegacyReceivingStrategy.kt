/*
 * Moves the configured comment field out of a received entry's user-field string into its comment,
 * leaving the other fields as user fields.
 */
package com.telvofen.time.utils.comment.strategy

import com.telvofen.time.core.model.entity.GenericEntry
import com.telvofen.time.utils.comment.splitUserFieldsToCommentAndNonComment

object LegacyReceivingStrategy : ReceivingStrategy {

    override fun afterReceiving(entry: GenericEntry, commentFieldSetting: String) {
        val (commentValue, rawNonCommentUserDefinedFields) =
            splitUserFieldsToCommentAndNonComment(entry.getUserFieldHoldersString(), commentFieldSetting)
        // Set to null when that field is absent.
        entry.comment = commentValue
        entry.setUserFieldHoldersString(rawNonCommentUserDefinedFields)
    }
}
