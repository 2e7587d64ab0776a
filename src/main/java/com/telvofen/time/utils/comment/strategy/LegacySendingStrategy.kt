/*
 * Before sending, folds the entry's comment back into its user-field string under the configured
 * field name and clears the comment. When logOutput is set and the field name parses to an index,
 * line breaks in that field's value are then rewritten.
 */
package com.telvofen.time.utils.comment.strategy

import com.telvofen.time.core.model.entity.GenericEntry
import com.telvofen.time.core.settings.SettingsService
import com.telvofen.time.core.utils.TextUtils
import com.telvofen.time.core.utils.UDFUtils
import com.telvofen.time.utils.comment.mergeCommentAndNonCommentUserFields

object LegacySendingStrategy : SendingStrategy {

    override fun beforeSending(entry: GenericEntry, commentFieldSetting: String, logOutput: Boolean) {
        val commentValue = entry.comment
        val userDefinedFieldStr = entry.getUserFieldHoldersString()
        // Returns the fields unchanged when the comment is null or the field setting is empty.
        val mergedFields = mergeCommentAndNonCommentUserFields(commentValue, userDefinedFieldStr, commentFieldSetting)
        entry.setUserFieldHoldersString(mergedFields)
        entry.comment = null

        val fieldIndex = UDFUtils.parseLevel(commentFieldSetting)
        // A negative index from parseLevel skips the check.
        if (logOutput && fieldIndex >= 0) {
            ensureCommentLength(entry, fieldIndex)
        }
    }

    /**
     * Checks whether custom field value respects maximum custom field length.
     */
    private fun ensureCommentLength(entry: GenericEntry, fieldIndex: Int) {
        val fieldValue = entry.getUserFieldValue(fieldIndex) as? String

        if (fieldValue.isNullOrEmpty()) {
            // no value for field - no need to clarify any issues
            return
        }

        // Line breaks become <br> when the result fits the maximum comment length, and spaces
        // otherwise; values without breaks are left as they are.
        if (fieldValue.contains("\n") || fieldValue.contains("\r") || fieldValue.contains("\r\n")) {
            val transformedFieldValue = TextUtils.handleCarriageReturn(fieldValue, "<br>")
            if (transformedFieldValue.length <= SettingsService.getMaxLengthCo()) {
                entry.addUserFieldValueHolder(fieldIndex, transformedFieldValue)
            } else {
                entry.addUserFieldValueHolder(fieldIndex, TextUtils.handleCarriageReturn(fieldValue, " "))
            }
        }
    }
}
