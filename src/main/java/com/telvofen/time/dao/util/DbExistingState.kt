/*
 * Classifies which database files exist; from maps each of the four true/false pairs, and both
 * present gives INVALID_CONFIG.
 */
package com.telvofen.time.dao.util

enum class DbExistingState {
    LEGACY,
    MODERN,
    NO_DATABASE,
    INVALID_CONFIG;

    companion object {
        fun from(old: Boolean, new: Boolean) = when {
            old && !new -> LEGACY
            !old && new -> MODERN
            !old && !new -> NO_DATABASE
            else -> INVALID_CONFIG
        }
    }
}
