@file:JvmName("HelperFunctions")

package com.telvofen.time.utils.comment

import com.telvofen.time.core.settings.SettingsService
import com.telvofen.time.core.utils.MappingUtils
import com.telvofen.time.core.utils.TextUtils

fun isCommentMustBeShown(): Boolean {
    // True when the show-comment setting is explicitly true, or when a comment field is
    // configured; a null setting with a non-empty field still counts.
    return SettingsService.isShowComment() == true || SettingsService.getCommentField().length > 0
}

/**
 * Converts comment to be displayed.
 */
fun getCommentForDisplaying(comment: String?): String {
    var result: String
    // A null comment becomes an empty string, so callers never receive null.
    if (comment == null)
        result = ""
    else
        if (SettingsService.allowReturns()) {
            // allow user to see the original comment
            result = comment.replace("<br>", "\n")
        } else {
            result = comment
        }

    return result
}

/**
 * Converts comment to be stored.
 */
fun getCommentForStoring(inputComment: String): String {
    // Line breaks are stored as "<br>" when returns are allowed, otherwise flattened to spaces;
    // getCommentForDisplaying reverses only the "<br>" case.
    val comment: String = if (SettingsService.allowReturns()) {
        TextUtils.handleCarriageReturn(inputComment, "<br>")
    } else {
        TextUtils.handleCarriageReturn(inputComment, " ")
    }
    return comment
}

/**
 * Splits "User Fields" into comment and non-comment user fields.
 */
fun splitUserFieldsToCommentAndNonComment(rawUserDefinedFields: String?, commentFieldSetting: String): Pair<String?, String> {
    val mapEntries = MappingUtils.toMap(rawUserDefinedFields).entries
    val commentEntries = mutableListOf<Map.Entry<String, String>>()
    val nonCommentEntries = mutableListOf<Map.Entry<String, String>>()
    for (entry in mapEntries) {
        if (entry.key == commentFieldSetting) {
            commentEntries += entry
        } else {
            nonCommentEntries += entry
        }
    }
    // If the comment key is absent this yields null; duplicates cannot occur since entries come
    // from a map, so at most one matches.
    val commentValue = commentEntries.singleOrNull()?.value

    // build a map of name-value pairs for the rest of the (non-comment) fields
    val nonCommentUserDefinedFields = nonCommentEntries.associate { it.key to it.value }
    // The returned raw string never contains the comment field, even when its value was null.
    val rawNonCommentUserDefinedFields = MappingUtils.fromMap(nonCommentUserDefinedFields)
    return commentValue to rawNonCommentUserDefinedFields
}

/**
 * Merges the comment field into a {user field -> user field value} map.
 */
fun mergeCommentAndNonCommentUserFields(commentValue: String?, rawNonCommentUserDefinedFields: String, commentFieldSetting: String): String {
    // Without a comment value or configured field name the fields are returned untouched;
    // otherwise an existing entry under that name is overwritten.
    if (commentValue == null || commentFieldSetting.isEmpty()) return rawNonCommentUserDefinedFields

    val userDefinedFields = MappingUtils.toMap(rawNonCommentUserDefinedFields)
    userDefinedFields[commentFieldSetting] = commentValue
    return MappingUtils.fromMap(userDefinedFields)
}
