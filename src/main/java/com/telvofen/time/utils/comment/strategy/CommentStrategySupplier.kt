package com.telvofen.time.utils.comment.strategy

import com.telvofen.time.core.settings.SettingsService

/**
 * Provides the instance of the [CommentStrategy] that is applicable for the current settings.
 */
object CommentStrategySupplier {

    @JvmStatic
    fun getStrategy(): CommentStrategy {
        return when {
            // Any explicit show-comment setting, true or false, selects MODERN; LEGACY is used
            // only when that setting is null and a comment field name is configured.
            SettingsService.isShowComment() != null -> CommentStrategy.MODERN
            SettingsService.getCommentField().isEmpty() -> CommentStrategy.MODERN
            else -> CommentStrategy.LEGACY
        }
    }
}
