package com.telvofen.time.utils.comment.strategy

import com.telvofen.time.core.model.entity.GenericEntry

/**
 * General interface for implementing single strategy for comments throughout the app.
 * Implementation from [SendingStrategy] and [ReceivingStrategy] has to be passed when
 * instantiating each of the strategies.
 *
 * Interface implementation is handled by delegating to passed implementations.
 */
enum class CommentStrategy(
    val isModern: Boolean,
    private val sendingStrategy: SendingStrategy,
    private val receivingStrategy: ReceivingStrategy
) : SendingStrategy, ReceivingStrategy by receivingStrategy {
    /**
     * Only the sending side is overridden explicitly; receiving is delegated by the class header,
     * so each constant pairs one sending and one receiving object.
     */
    LEGACY(isModern = false, sendingStrategy = LegacySendingStrategy, receivingStrategy = LegacyReceivingStrategy),
    MODERN(isModern = true, sendingStrategy = ModernSendingStrategy, receivingStrategy = ModernReceivingStrategy);

    /**
     * Forwarded by hand to the constructor's sending strategy rather than by interface delegation.
     */
    override fun beforeSending(entry: GenericEntry, commentFieldSetting: String, logOutput: Boolean) {
        sendingStrategy.beforeSending(entry, commentFieldSetting, logOutput)
    }
}
