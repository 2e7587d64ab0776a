package com.telvofen.time.common.smartmemo

/**
 * Represents the match and its position in the text
 */
class Match {
    enum class Type {
        Unknown,
        Duration,
        Client,
        Matter
    }

    /**
     * The lateinit fields have no value until assigned, and reading one before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var type: Type
    var index = 0
    lateinit var text: String
    var value = 0f
    var isValid = false
    var score = 0f
    lateinit var parentId: String
    lateinit var id: String
}
